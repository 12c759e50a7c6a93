/*
 * Holds one takara record: wallet and key fields plus type, status and add time are fixed at
 * construction, while the drop details can be assigned later.
 */
package com.zaltarix.takara;

public class DropTakara {
    public final String wallet_address;
    public final String private_key;
    public final String public_key;
    public final String wif;
    public final String takara_type;
    public final String status;
    public final Long date_added;

    /**
     * Drop details start as zero or null; the constructor sets amount, date_dropped, link_id, lat
     * and lng, leaving address, tokenName and takaraImage at the default null.
     */
    public double amount;
    public Long date_dropped;
    public String link_id;
    public double lat;
    public double lng;
    public String address;
    public String tokenName;
    public String takaraImage;

    public DropTakara(String wallet_address, String private_key, String public_key, String wif, String takara_type, String status,Long date_added)
    {
        this.wallet_address=wallet_address;
        this.private_key=private_key;
        this.public_key=public_key;
        this.wif=wif;
        this.takara_type=takara_type;
        this.status=status;
        this.date_added=date_added;

        this.amount=0;
        this.date_dropped = null;
        this.link_id = null;
        this.lat = 0;
        this.lng = 0;
    }
}
