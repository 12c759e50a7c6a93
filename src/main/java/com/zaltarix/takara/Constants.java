package com.zaltarix.takara;

public class Constants {

    // Set by MapsActivity.onCreate; Crypty calls back through it
    public static MapsActivity mapsAct;

    public static final String getPrefsName()
    {
        return "TakaraPrefs";
    }
    // The server's base URL: the system property takara.domainURL, else the stand-in server's default
    public static final String getDomainURL()
    {
        return System.getProperty("takara.domainURL", "http://localhost:8080");
    }
    public static final String getKey1()
    {
        return Constants2.returnStringNoEnc(new int[]{'P','L','A','C','E','H','O','L','D','E','R','_','A'});
    }
    public static final String getKey2()
    {
        return Constants2.returnStringNoEnc(new int[]{'P','L','A','C','E','H','O','L','D','E','R','_','B'});
    }
}
