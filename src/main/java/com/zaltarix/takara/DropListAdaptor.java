/*
 * Builds the rows of the drop list shown by MapsActivity from an array of DropTakara entries, and
 * picks one of three layouts by takara_type. A "top" entry gets a header with close and help
 * buttons. A "bottom" entry gets a footer whose buttons create a new bitcoin or token entry: they
 * read the JSON list stored under "dropTakarasv1" in shared preferences, append a freshly
 * generated key pair, write the list back and ask the activity to reload. Every other entry gets
 * an item row, which sends a GET request for its wallet's balances and, when the reply arrives,
 * fills in the balance text, a gem or token image and drop readiness by comparing satoshi amounts
 * with the activity's price fields. The handler writes takaraImage, amount and tokenName onto the
 * DropTakara, and the row's drop button later hands these to the activity.
 */
package com.zaltarix.takara;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.params.MainNetParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The array passed in is kept both by the superclass and in values, and getView indexes values
 * directly by position.
 */
public class DropListAdaptor extends ArrayAdapter<DropTakara> {
	/**
	 * Main bitcoin network parameters, used to encode each generated key as an address and a WIF
	 * string.
	 */
	static final NetworkParameters mainParams = MainNetParams.get();
	private final Context context;

	/**
	 * Owning activity. It supplies preferences, the request queue, price thresholds, permission
	 * flags and the callbacks that hide, reload and act on the list.
	 */
	public MapsActivity mapsAct;
	private final DropTakara[] values;

	public DropListAdaptor(Context context, DropTakara[] values, MapsActivity mapsAct) {
		// Passing -1 as the resource works only because getView is overridden and never lets the
		// superclass inflate a row.
		super(context, -1, values);
		this.context = context;
		this.values = values;
		this.mapsAct = mapsAct;

	}

	/**
	 * Builds a new row on every call and ignores convertView, so each item row built also queues a
	 * fresh balance request.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SharedPreferences settings;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final DropTakara currentDropTakara = values[position];
		View rowView;

		final Typeface font;

		// Each entry needs a non-null takara_type. Entries typed "top" and "bottom" stand for the
		// header and the footer, and any other value is treated as a stored takara.
		if (currentDropTakara.takara_type.equals("top")) {

			rowView = inflater.inflate(R.layout.drop_top_header, parent, false);

			Button dropCloseButton = (Button) rowView.findViewById(R.id.dropTakaraCloseButton);

			Button helpButton = (Button) rowView.findViewById(R.id.dropTakaraHelpButton);

			// The icon font gives the header buttons their glyphs and is loaded from assets each
			// time a header row is built.
			font = Typeface.createFromAsset(this.mapsAct.getAssets(),
					"fonts/FontAwesome.otf");

			dropCloseButton.setTypeface(font);
			helpButton.setTypeface(font);

			dropCloseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mapsAct.hideList();
				}
			});

			helpButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					mapsAct.showDropHelp();

				}
			});

		}

		else if (currentDropTakara.takara_type.equals("bottom")) {
			// The preferences are read inside the footer click handlers, so the stored list is
			// fetched at click time, not when the row was built.
			settings = mapsAct.getSharedPreferences(Constants.getPrefsName(), 0);


			rowView = inflater.inflate(R.layout.drop_list_footer, parent, false);
			
			Button dropBitcoinTakaraButton = (Button) rowView.findViewById(R.id.bitcoin_takara);
            Button dropTokenTakaraButton = (Button) rowView.findViewById(R.id.token_takara);

            // INVISIBLE keeps the token button's space in the layout so the bitcoin button stays
            // in place; a hidden view receives no taps, so its listener cannot fire.
            if (mapsAct.canDropTokens == false) {
                dropTokenTakaraButton.setVisibility(View.INVISIBLE);
				
			}
            
            
            dropBitcoinTakaraButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// canPressCreateBox gates creation; when it is false the tap does nothing and
                	// no dialog appears.
                	if (mapsAct.canPressCreateBox) {
                    	// The "empty" default means the key is missing, so a new list is started;
                    	// otherwise the activity parses the stored JSON back into entries.
                    	String dropTakaras = settings.getString("dropTakarasv1", "empty");
                    	List<DropTakara> dropTakaraArray;
                    	if (!dropTakaras.equals("empty")) {
                            dropTakaraArray = mapsAct.createDropTakaraFromJSON(dropTakaras);
                        } else {
                            dropTakaraArray = new ArrayList<DropTakara>();
                        }
                    	
                    	// Two limits apply in order: the activity's history check first, then a
                    	// cap of six stored entries. Example: with five stored, size() is 5, so
                    	// the new entry is added and six are saved; on the next tap size() is 6
                    	// and the limit dialog appears instead.
                    	if (mapsAct.canAddTakaraHistory()) {
                    		if (dropTakaraArray.size() < 6) {
								// A new random EC key pair. Its address and WIF are encoded for
								// main net, and all four forms are stored with the entry so it can
								// later be charged and its key shown.
								ECKey keys = new ECKey();

								String address = keys.toAddress(mainParams).toString();
								String privateKey = keys.getPrivateKeyAsHex();
								String publicKey = keys.getPublicKeyAsHex();
								String wif = keys.getPrivateKeyAsWiF(mainParams);

								// Creation time in epoch milliseconds, stored as date_added.
								Long date = System.currentTimeMillis();

								// New entries start as "not_dropped", and the type "bitcoin"
								// routes later rows for this entry into the bitcoin branch of the
								// balance handler.
								DropTakara aDropTakara = new DropTakara(address, privateKey, publicKey, wif, "bitcoin", "not_dropped", date);

								// Logs selected fields of the new entry at error level; the
								// private key and WIF are not among them.
								Log.e("TAG", "ppublic " + aDropTakara.public_key);
								Log.e("TAG", "address " + aDropTakara.wallet_address);
								Log.e("TAG", "type " + aDropTakara.takara_type);
								Log.e("TAG", "status " + aDropTakara.status);
								Log.e("TAG", "date " + aDropTakara.date_added);

								dropTakaraArray.add(aDropTakara);

								// The whole list is serialised again and replaces the stored
								// string. commit writes synchronously, so the write is finished
								// before loadDropList is called to rebuild the list.
								dropTakaras = mapsAct.createJSONFromDropTakara(dropTakaraArray);

								SharedPreferences.Editor prefsEditor = settings.edit();
								prefsEditor.putString("dropTakarasv1", dropTakaras);
								prefsEditor.commit();

								mapsAct.loadDropList();
							} else {

								// Shown when six entries are already stored; nothing is saved.
								AlertDialog alertDialog = new AlertDialog.Builder(mapsAct).create();
								alertDialog.setTitle("");
								alertDialog.setMessage(mapsAct.getString(R.string.add_takara_limit));
								alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

								alertDialog.show();

							}
                			
                		} else {
                            
                            // Shown when the activity's history check refuses; the stored list is
                            // left untouched.
                            AlertDialog alertDialog = new AlertDialog.Builder(mapsAct).create();
                            
                            alertDialog.setTitle("");
                            alertDialog.setMessage(mapsAct.getString(R.string.add_takara_history_limit));
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            
                        	    alertDialog.show();
                    		
                        	}
                    	
                    }

                    

                }
		});

            // Same flow as the bitcoin button, except that the new entry stores the type "token"
            // and nothing is logged.
            dropTokenTakaraButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                	if (mapsAct.canPressCreateBox) {
                    	String dropTakaras = settings.getString("dropTakarasv1", "empty");
                    	List<DropTakara> dropTakaraArray;
                    	if (!dropTakaras.equals("empty")) {
                            dropTakaraArray = mapsAct.createDropTakaraFromJSON(dropTakaras);
                        } else {
                            dropTakaraArray = new ArrayList<DropTakara>();
                        }
                    	
                    	if (mapsAct.canAddTakaraHistory()) {
                    		if (dropTakaraArray.size() < 6){
                    			ECKey keys = new ECKey();

                                String address = keys.toAddress(mainParams).toString();
                                String privateKey = keys.getPrivateKeyAsHex();
                                String publicKey = keys.getPublicKeyAsHex();
                                String wif = keys.getPrivateKeyAsWiF(mainParams);
                                
                                Long date = System.currentTimeMillis();
                            
                                // The "token" type sends this entry's row into the token branch of
                                // the balance handler.
                                DropTakara aDropTakara = new DropTakara(address, privateKey, publicKey, wif, "token", "not_dropped", date);
                            
                                dropTakaraArray.add(aDropTakara);

                                dropTakaras = mapsAct.createJSONFromDropTakara(dropTakaraArray);

                                SharedPreferences.Editor prefsEditor = settings.edit();
                                prefsEditor.putString("dropTakarasv1", dropTakaras);
                                prefsEditor.commit();

                                mapsAct.loadDropList();
                    			
                    		} else {
                    			
                    			AlertDialog alertDialog = new AlertDialog.Builder(mapsAct).create();
                                
                                alertDialog.setTitle("");
                                alertDialog.setMessage(mapsAct.getString(R.string.add_takara_limit));
                                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                            	    alertDialog.show();
                    		}
                    		
                    		
                    	} else {
                            
                            AlertDialog alertDialog = new AlertDialog.Builder(mapsAct).create();
                            
                            alertDialog.setTitle("");
                            alertDialog.setMessage(mapsAct.getString(R.string.add_takara_history_limit));
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            
                        	    alertDialog.show();
                    		
                        	}
                    	
                    }
                    
                    
                }
            });


		} else {

			// Item row for a stored takara: its balances come from the server, and its buttons are
			// revealed according to the reply.
			rowView = inflater.inflate(R.layout.drop_takara_list_item, parent, false);

			final Button dropButton = (Button) rowView.findViewById(R.id.takara_drop_button);
			
            final Button optionsButton = (Button) rowView.findViewById(R.id.options_button);
            
            final Button chargeButton = (Button) rowView.findViewById(R.id.charge_button);

            Button deleteButton = (Button) rowView.findViewById(R.id.delete_button);
			
			final TextView takaraType = (TextView) rowView.findViewById(R.id.takara_drop_type);
			final TextView takaraBalance = (TextView) rowView.findViewById(R.id.takara_drop_title_1);
			final TextView takaraLabel3 = (TextView) rowView.findViewById(R.id.takara_drop_title_3);
			
			final ImageView takaraTypeImage = (ImageView) rowView.findViewById(R.id.takara_image);
			
			font = Typeface.createFromAsset(this.mapsAct.getAssets(),
					"fonts/FontAwesome.otf");
			
            deleteButton.setTypeface(font);
			
			
			// The spinner stays visible until a reply or an error arrives.
			final ProgressBar spinner = (ProgressBar) rowView.findViewById(R.id.progressBar1);
			
			// Placeholder status text until the balance request answers.
			takaraLabel3.setText(mapsAct.getString(R.string.loading));
			
			// The request goes on the queue that MapsActivity.queue returns for this activity.
			RequestQueue queue = MapsActivity.queue(mapsAct);
			
			// The wallet address is appended unencoded as a query parameter; addresses generated
			// here are base58, which needs no escaping.
			String url = Constants.getDomainURL() + "/getTakaraBlockchainInfo?wallet_address=" + currentDropTakara.wallet_address;
			Log.e("TAG", "takaraurl" + url);

			// Everything but the spinner and the status label is hidden until the request
			// succeeds. The drop button is not changed here; the handler shows it only when a
			// balance qualifies.
			takaraTypeImage.setVisibility(View.INVISIBLE);
			optionsButton.setVisibility(View.INVISIBLE);
			chargeButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
			takaraType.setVisibility(View.INVISIBLE);
			takaraBalance.setVisibility(View.INVISIBLE);
			
			
            // Volley delivers both listeners on the main thread, which is why they update the
            // views directly.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        	
                            try {

                                // Controls are revealed before parsing, so a reply that fails to
                                // parse leaves them visible, with the spinner gone and the status
                                // still showing the loading text.
                                if (response != null) {
                                	
                                	spinner.setVisibility(View.GONE);
                                	takaraTypeImage.setVisibility(View.VISIBLE);
                                	takaraType.setVisibility(View.VISIBLE);
                                	takaraBalance.setVisibility(View.VISIBLE);
                        			
                        			optionsButton.setVisibility(View.VISIBLE);
                        			chargeButton.setVisibility(View.VISIBLE);
                                    deleteButton.setVisibility(View.VISIBLE);

                                    // All five keys are required. getDouble and getString throw
                                    // JSONException when a key is missing, which skips the rest of
                                    // the handler.
                                    JSONObject jsonObj = new JSONObject(response);
                                    double token_u_balance = jsonObj.getDouble("token_unconfirmed_balance");
                                    double token_balance = jsonObj.getDouble("token_balance");
                                    double btc_balance = jsonObj.getDouble("btc_balance");
                                    double btc_u_balance = jsonObj.getDouble("btc_unconfirmed_balance");
                                    String token_name = jsonObj.getString("token");

                                    // One bitcoin is 1,000,000 bits and 100,000,000 satoshis.
                                    // Example: a btc_balance of 0.0015 gives 1500 bits and 150000
                                    // satoshis.
                                    double bitsBTCValue = btc_balance * 1000000;
                                    double bitsValueBTCUnconf = btc_u_balance * 1000000;

                                    
                                    double satoshiBTCValue = btc_balance * 100000000;
                                    double satoshiValueBTCUnconf = btc_u_balance * 100000000;
                                    
                                    // For token entries, the usable bitcoin is the balance minus a
                                    // fixed 0.0000543 BTC, clamped at zero. Example: 0.0002 BTC
                                    // leaves 0.0001457, which is 14570 satoshis once scaled by
                                    // 1E08 below; 0.00005 BTC clamps to 0.
                                    double tokenBTCValue = btc_balance;

                                    tokenBTCValue -= .0000543d;
                                    
                                  if(tokenBTCValue < 0){
                                      tokenBTCValue = 0;
                                  }
                                    
                                    
                                    if (currentDropTakara.takara_type.equals("bitcoin")) {

                                        // With no bitcoin at all, the row asks for a charge of
                                        // gem1Price, shown in bits (integer gem1Price / 100) and
                                        // in BTC, with %f's trailing zeros and dot stripped.
                                        // Example: a gem1Price of 50000 shows 500 and "0.0005".
                                        if (btc_balance == 0 && btc_u_balance == 0) {
                                            takaraTypeImage.setImageResource(R.drawable.takara_box_small);
                                            takaraBalance.setText(mapsAct.getString(R.string.please_charge_bitcoin, mapsAct.gem1Price / 100, String.format(Locale.US,"%f", mapsAct.gem1Price / (float) 100000000).replaceAll("\\.?0*$", "")));
                                            takaraLabel3.setVisibility(View.GONE);
                                        } else {
                                        	Log.e("TAG", "test:" + satoshiValueBTCUnconf + " " +mapsAct.gem4Price);
                                        	// Gem tiers are checked from highest to lowest with
                                        	// strict comparisons, and the first price exceeded by
                                        	// either the confirmed or the unconfirmed satoshi
                                        	// amount wins. Example: if satoshiBTCValue equals
                                        	// gem3Price but exceeds gem2Price, the entry becomes
                                        	// ruby. The name stored in takaraImage goes to
                                        	// showAddTakara on drop.
                                        	if (satoshiValueBTCUnconf > mapsAct.gem4Price || satoshiBTCValue > mapsAct.gem4Price) {
                                        		currentDropTakara.takaraImage = "diamond";
                                                takaraTypeImage.setImageResource(R.drawable.diamond_pin);
                                        	} else if (satoshiValueBTCUnconf > mapsAct.gem3Price || satoshiBTCValue > mapsAct.gem3Price) {
                                        		currentDropTakara.takaraImage = "emerald";
                                                takaraTypeImage.setImageResource(R.drawable.emerald_pin);
                                        	} else if (satoshiValueBTCUnconf > mapsAct.gem2Price || satoshiBTCValue > mapsAct.gem2Price) {
                                        		currentDropTakara.takaraImage = "ruby";
                                                takaraTypeImage.setImageResource(R.drawable.ruby_pin);
                                        	} else {
                                        		currentDropTakara.takaraImage = "bitcoin";
                                                takaraTypeImage.setImageResource(R.drawable.bitcoin_pin);
                                        	}
                                            

                                            // With no confirmed balance, only the unconfirmed bits
                                            // are shown. With both kinds, the combined string is
                                            // shown at a smaller text size.
                                            if (btc_balance == 0) {

                                                if (bitsValueBTCUnconf == 0) {
                                                    takaraBalance.setText(mapsAct.getString(R.string.takara_drop_balance, String.format(Locale.US, "%.2f", bitsValueBTCUnconf)));
                                                } else {
                                                    takaraBalance.setText(mapsAct.getString(R.string.takara_drop_balance_unconf, String.format(Locale.US, "%.2f", bitsValueBTCUnconf)));

                                                }
                                            } else {

                                                if (bitsValueBTCUnconf == 0) {
                                                    takaraBalance.setText(mapsAct.getString(R.string.takara_drop_balance, String.format(Locale.US, "%.2f", bitsBTCValue)));
                                                } else {
                                                    takaraBalance.setText(mapsAct.getString(R.string.takara_drop_balance_and_unconf, String.format(Locale.US, "%.2f", bitsBTCValue), String.format(Locale.US, "%.2f", bitsValueBTCUnconf)));
                                                    takaraBalance.setTextSize(12);
                                                }
                                            }
                                            // Readiness is judged only when nothing is
                                            // unconfirmed. A confirmed balance of at least
                                            // gem1Price satoshis shows the drop button and records
                                            // the BTC balance as amount; below that, the label
                                            // gives the shortfall in bits. Example: a gem1Price of
                                            // 50000 with 0.0003 BTC gives 500 − 300 = 200.00 bits
                                            // to charge.
                                            if (btc_u_balance == 0) {

                                                if (btc_balance * 100000000 >= mapsAct.gem1Price) {
                                                    takaraLabel3.setText(mapsAct.getString(R.string.takara_ready_drop));
                                                    dropButton.setVisibility(View.VISIBLE);

                                                    currentDropTakara.amount = btc_balance;

                                                } else {
                                                    takaraBalance.setText(mapsAct.getString(R.string.takara_drop_balance_more, String.format(Locale.US, "%.2f", bitsBTCValue), String.format(Locale.US, "%d", mapsAct.gem1Price / 100)));
                                                    takaraLabel3.setText(mapsAct.getString(R.string.takara_charge_more, String.format(Locale.US, "%.2f", (mapsAct.gem1Price / 100) - (btc_balance * 1000000))));
                                                }
                                            }
                                            // Any pending bitcoin replaces the status with the
                                            // waiting message, and this branch shows no drop
                                            // button.
                                            if (btc_u_balance > 0) {
                                                takaraLabel3.setText(mapsAct.getString(R.string.waiting_conf));
                                            }
                                        }

                                    } else if (currentDropTakara.takara_type.equals("token")) {

                                        // "notset" means no token is assigned yet. Otherwise the
                                        // token name is stored, and a pin image URL built from it
                                        // is loaded asynchronously into the row with Ion; the same
                                        // URL is later passed on as takaraImage.
                                        if (token_name.equals("notset")) {
                                            takaraTypeImage.setImageResource(R.drawable.token_box);
                                        } else {
                                        	
                                                currentDropTakara.tokenName = token_name;
                                            
                                        		currentDropTakara.takaraImage = Constants.getDomainURL() + "/getPinImage?token=" + token_name + "&width=200";
                                        		Ion.with(takaraTypeImage).load(currentDropTakara.takaraImage);
                                                
                                        }

                                        // With no token balance of either kind, the row asks for a
                                        // charge of boxPrice, shown in bits and BTC the same way
                                        // as for bitcoin entries.
                                        if (token_balance == 0 && token_u_balance == 0) {

                                            takaraBalance.setTextSize(12);
                                            takaraBalance.setText(mapsAct.getString(R.string.please_charge_token, mapsAct.boxPrice / 100, String.format(Locale.US,"%f", mapsAct.boxPrice / (float) 100000000).replaceAll("\\.?0*$", "")));
                                            takaraLabel3.setVisibility(View.GONE);
                                        } else {

                                            // Confirmed tokens with none pending are ready only
                                            // when the usable bitcoin covers boxPrice in satoshis
                                            // and no unconfirmed bitcoin exists. Example: a
                                            // boxPrice of 10000 with a btc_balance of 0.0002 gives
                                            // 14570 satoshis, which is enough, so amount becomes
                                            // token_balance and the drop button appears.
                                            if (token_balance > 0 && token_u_balance == 0) {

                                                if (1E08 * tokenBTCValue >= mapsAct.boxPrice && satoshiValueBTCUnconf == 0) {
                                                    takaraBalance.setText(mapsAct.getString(R.string.takara_drop_balance_token, String.format(Locale.US, "%f", token_balance), token_name));
                                                    takaraLabel3.setText(mapsAct.getString(R.string.takara_ready_drop));

                                                    currentDropTakara.amount = token_balance;

                                                    dropButton.setVisibility(View.VISIBLE);


                                                } else {

                                                    takaraBalance.setText(mapsAct.getString(R.string.takara_drop_balance_token, String.format(Locale.US, "%f", token_balance), token_name));

                                                    // When not ready, the status says what is missing: a
                                                    // bitcoin charge when no usable bitcoin is left, the
                                                    // pending bitcoin in bits, or progress as usable
                                                    // bits over boxPrice bits. Example: usable 0.00005
                                                    // BTC against a boxPrice of 10000 prints "50.00/100
                                                    // bits".
                                                    if (tokenBTCValue == 0) {

                                                        if (satoshiValueBTCUnconf == 0) {
                                                            takaraLabel3.setText(mapsAct.getString(R.string.charge_bitcoin_token, mapsAct.boxPrice / 100));

                                                        } else {

                                                            takaraLabel3.setText(mapsAct.getString(R.string.takara_drop_balance_unconf, String.format(Locale.US, "%.2f", bitsValueBTCUnconf)));

                                                        }
                                                    } else {

                                                        // If the usable bitcoin already covers boxPrice but
                                                        // unconfirmed bitcoin is pending, neither inner
                                                        // branch runs, so the status keeps its earlier text.
                                                        if (1E08 * tokenBTCValue < mapsAct.boxPrice) {
                                                        	if (satoshiValueBTCUnconf == 0) {
	                                                        
	                                                        takaraLabel3.setText(String.format(Locale.US, "%.2f/%d bits", 1E06 * tokenBTCValue, mapsAct.boxPrice / 100));

	                                                    } else {
	                                                        takaraLabel3.setText(mapsAct.getString(R.string.takara_drop_balance_unconf, String.format(Locale.US, "%.2f", bitsValueBTCUnconf)));

	                                                    }
                                                        }

                                                    }

                                                }

                                            } else {

                                                // Reached when tokens are pending, or when no
                                                // confirmed tokens exist but some are pending. The
                                                // text size shrinks as the string grows, and this
                                                // branch shows no drop button.
                                                if (token_balance > 0) {
                                                    takaraBalance.setText(mapsAct.getString(R.string.takara_drop_balance_token, String.format(Locale.US, "%f", token_balance), token_name));
                                                    if (token_u_balance > 0) {
                                                        takaraBalance.setTextSize(10);
                                                        takaraBalance.setText(mapsAct.getString(R.string.takara_drop_balance_token_and_unconf, String.format(Locale.US, "%f", token_balance), token_name, String.format(Locale.US, "%f", token_u_balance)));
                                                    }
                                                } else {
                                                    takaraBalance.setTextSize(12);
                                                    takaraBalance.setText(mapsAct.getString(R.string.takara_drop_balance_token_unconf, String.format(Locale.US, "%f", token_u_balance), token_name));
                                                }
                                                // Pending bitcoin replaces the status with the
                                                // waiting message.
                                                if (btc_u_balance > 0) {
                                                    takaraLabel3.setText(mapsAct.getString(R.string.waiting_conf));
                                                }
                                            }
                                        }

                                    }

                                }

                            } catch (JSONException e) {

                                // A malformed reply is only logged, and the row keeps whatever was
                                // set before the failure.
                                e.printStackTrace();
                                
                            }

                        }
                    }, new Response.ErrorListener() {
                // On failure, only charge and delete are shown, so the entry can still be funded
                // or removed; options and the drop button stay hidden.
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("TAG", "load drop token error");
                    spinner.setVisibility(View.GONE);
                    takaraLabel3.setText(mapsAct.getString(R.string.server_error));
                    chargeButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String>  headers = new HashMap<String, String>();

                    String auth = "Basic "
                            + Base64.encodeToString(mapsAct.credents.getBytes(),
                            Base64.NO_WRAP);
                    headers.put("Content-Type",
                            "application/x-www-form-urlencoded");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            	
            	// The timeout is 20 seconds, and retry rethrows the error, so a timed-out or
            	// failed request is not resent and goes straight to the error listener.
            	stringRequest.setRetryPolicy(new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 20000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 1;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;

                }
            });
            


            // Once queued, the request's listeners run later, after getView has already returned
            // this row.
            queue.add(stringRequest);

			// The type label shows the raw takara_type string and stays hidden until a reply
			// succeeds.
			takaraType.setText(currentDropTakara.takara_type);


			chargeButton.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				public void onClick(View v) {

					// Charging is handed to the activity along with this entry.
					mapsAct.showDropQR(currentDropTakara);
					
				}
                

			});
			
			// The options dialog offers three choices: show the private key as WIF, open the
			// address in a block explorer, or cancel.
			optionsButton.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				public void onClick(View v) {

					final AlertDialog alertDialog = new AlertDialog.Builder(mapsAct).create();

					alertDialog.setTitle("Options");
					alertDialog.setMessage("");
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mapsAct.getString(R.string.show_private_key), new DialogInterface.OnClickListener() {
						@SuppressWarnings("deprecation")
						public void onClick(DialogInterface dialog, int which) {

							// The WIF is shown as the dialog message, and copying asks for
							// confirmation before the key reaches the clipboard.
							final AlertDialog alertDialog = new AlertDialog.Builder(mapsAct).create();

							alertDialog.setTitle("");
							alertDialog.setMessage(currentDropTakara.wif);
							alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});


							alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mapsAct.getString(R.string.copy), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									final AlertDialog alertDialog = new AlertDialog.Builder(mapsAct).create();

									alertDialog.setTitle("");
									alertDialog.setMessage(mapsAct.getString(R.string.sure_copy));
									alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mapsAct.getString(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});


									alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mapsAct.getString(R.string.copy), new DialogInterface.OnClickListener() {
										@SuppressWarnings("deprecation") public void onClick(DialogInterface dialog, int which) {


											// The clip has an empty label and holds the WIF as
											// plain text.
											ClipboardManager clipboard = (ClipboardManager) mapsAct.getSystemService(Context.CLIPBOARD_SERVICE);
											ClipData clip = ClipData.newPlainText("", currentDropTakara.wif);
											clipboard.setPrimaryClip(clip);

											final AlertDialog alertDialog = new AlertDialog.Builder(mapsAct).create();

											alertDialog.setTitle("");
											alertDialog.setMessage("Copied to clipboard");
											alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});

											alertDialog.show();

											// Each step shows the next dialog, then dismisses the
											// one that led to it.
											dialog.dismiss();

										}
									});

									alertDialog.show();

									dialog.dismiss();
								}
							});

							alertDialog.show();

							dialog.dismiss();

						}
					});

					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mapsAct.getString(R.string.view_explorer), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// Token entries open one explorer and all other entries another, both
							// keyed by the wallet address.
							if (currentDropTakara.takara_type.equals("token")) {
								Uri uri = Uri.parse("http://blockscan.com/address?q=" + currentDropTakara.wallet_address);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								mapsAct.startActivity(intent);

							} else {

								Uri uri = Uri.parse("https://www.blocktrail.com/BTC/address/" + currentDropTakara.wallet_address);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								mapsAct.startActivity(intent);

							}

							dialog.dismiss();

						}
					});
					alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, mapsAct.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
					
				}
                

			});

			// Passes on the amount set by the balance handler and, where the handler set it,
			// takaraImage; this button only becomes visible after amount has been assigned for
			// this entry.
			dropButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mapsAct.hideList();
					mapsAct.showAddTakara(currentDropTakara, currentDropTakara.takaraImage);
												
				}
			});
			
			// Deletion needs confirmation. OK removes the entry through the activity and rebuilds
			// the list; cancel's empty handler still closes the dialog, because AlertDialog
			// buttons dismiss it anyway.
			deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog alertDialog = new AlertDialog.Builder(mapsAct).create();
                    alertDialog.setTitle("");
                    alertDialog.setMessage(mapsAct.getString(R.string.delete_drop_takara));
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mapsAct.deleteTakaraFromDropList(currentDropTakara);
                            mapsAct.loadDropList();
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mapsAct.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                    
                }
            });


		}
		// Every branch assigns rowView, so one of the three layouts is always returned.
		return rowView;

	}

}
