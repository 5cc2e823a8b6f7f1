/*
 * A Google Maps TileProvider that serves map tiles from the IGN Géoportail WMTS service, with a
 * local cache. getTile builds a tile URL from the type ("geo", "pc" or "parc") and the x, y, z
 * coordinates, and looks the tile up in the cache first. On a miss it calls downloadData, which
 * fetches the image and, for "pc", redraws light pixels as transparent and the rest as translucent
 * dark gray. The result is cached under a key built from type and coordinates. The cache lives in
 * the app's default SharedPreferences, where each byte array is stored as the text from
 * Arrays.toString and parsed back by readBytes.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import fr.elnobex.naturapass.services.BaseWebService;

public class CacheTileProviderFactory implements TileProvider {
	private Context ctx;
	private String type;
	/**
	 * Used as the tile cache; entries share the default preferences file with the rest of the
	 * app's settings.
	 */
	private SharedPreferences preferences; // for caching

	/**
	 * Inserted as a path segment in every tile URL.
	 */
	public static final String IGN_KEY = "YOUR_IGN_API_KEY";

	/**
	 * The context is used only to open the preferences. The type chooses the WMTS layer and
	 * whether tiles are recoloured.
	 */
	public CacheTileProviderFactory(String type, Context ctx) {
		this.ctx = ctx;
		this.type = type;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	 /**
	  * Returns null after an IOException, so a failed download is neither cached nor returned.
	  * An unknown type returns null.
	  */
	 public byte[] downloadData(URL url,int zoom,String keyCache) {
	        // A 500000-byte read buffer is allocated on every call, and the response is copied
	        // chunk by chunk into dataStream.
	        final int IO_BUFFER_SIZE = 500000;
	        InputStream in = null;
	        final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
	        try {		            
	            HttpURLConnection con = (HttpURLConnection) url.openConnection();
	            con.setUseCaches(false);
	            con.setDoOutput(true);
	            con.setRequestProperty("User-Agent", "Android");
	            con.connect();
	            Log.d("response", con.getRequestMethod());
	            in = con.getInputStream();	    	    
	            final byte[] data = new byte[IO_BUFFER_SIZE];
	            int len;
	            while ((len = in.read(data)) != -1) {	    		
	                dataStream.write(data, 0, len);
	                Log.d("read", "ok");
	            }
	           
	            
	        } catch (final IOException e) {
	            System.err.printf("Failed while reading bytes from %s: %s", url.toExternalForm(), e.getMessage());
	            e.printStackTrace();
	            return null;
	        } finally {
	            if (in != null) {
	                try {
	                    in.close();
	                } catch (final IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	        
	        // For "geo" and "parc" the raw downloaded bytes are cached and returned. A failed
	        // cache write is only printed, and the bytes are still returned.
	        if(type.equals("geo")){
	        	try {
					writeBytes(keyCache, dataStream.toByteArray());
				} catch (Exception e) {				
					e.printStackTrace();
				}
				return dataStream.toByteArray();
			}else if(type.equals("parc")){
				try {
					writeBytes(keyCache, dataStream.toByteArray());
				} catch (Exception e) {				
					e.printStackTrace();
				}
				
				return dataStream.toByteArray();
			}else if(type.equals("pc")){
				
				// decodeByteArray returns null on empty or corrupt data; no tile is returned then.
				Bitmap bmp1 = BitmapFactory.decodeByteArray(dataStream.toByteArray(), 0, dataStream.toByteArray().length);			
				if (bmp1 == null) {
					return null;
				}
				// The cache and the tile both get the recoloured PNG, so a cache hit skips
				// decoding and recolouring. The quality value 100 has no effect, because PNG is
				// lossless.
				bmp1 = changeColor(bmp1, Color.WHITE, Color.TRANSPARENT,zoom);
		    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    	bmp1.compress(Bitmap.CompressFormat.PNG, 100, stream);
		    	byte[] data = stream.toByteArray();
			    try {
					writeBytes(keyCache, data);
				} catch (Exception e) {					
					e.printStackTrace();
				}
				return data;
			}else{
				return null;
			}
	    }

    /**
     * Copies all pixels into an int array, rewrites them in place and writes them into a new
     * ARGB_8888 bitmap, which can hold the transparent pixels; src itself is not modified.
     */
    private Bitmap changeColor(Bitmap src, int colorToReplace, int colorToReplaceWith, int zoom) {
		int width = src.getWidth();
	    int height = src.getHeight();
	    int[] pixels = new int[width * height];
	    // get pixel array from source
	    src.getPixels(pixels, 0, width, 0, 0, width, height);
	    Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    // lower bound of the light colors to replace, depending on zoom
	    int threshold=Color.rgb(170, 170, 170);
	    // Zoom 17 and 18 use 170, zoom 14 and 15 use 190, and zoom 13 or below uses 210. Zoom 16
	    // and anything above 18 keep the initial 170.
	    if(zoom<=18 && zoom>16){
	    	threshold=Color.rgb(170, 170, 170);
	    }else if(zoom<=15 && zoom>13){
	    	threshold=Color.rgb(190, 190, 190);
	    }else if(zoom<=13){
	    	threshold=Color.rgb(210, 210, 210);
	    }   
	    // iteration through pixels
	    for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
                // get current index in 2D-matrix
                int index = y * width + x;
                // Pixels are compared as signed ARGB ints. For opaque pixels this orders by red
                // first, then green, then blue. At zoom 14, rgb(200,150,150) passes the 190
                // threshold because its red is higher, so it becomes transparent.
                if(pixels[index] <= colorToReplace && pixels[index] >= threshold) {// replaces light pixels
                	pixels[index] = colorToReplaceWith;
                }else if(pixels[index]>-14777216){
                	// Pixels that fail the light test but are above this constant become DKGRAY
                	// with alpha 200; all others keep their original value.
                	pixels[index]=Color.argb(200, Color.red(Color.DKGRAY), Color.green(Color.DKGRAY), Color.blue(Color.DKGRAY));
                }
                
            }
        }
	    // set output bitmap pixels with result
        bmOut.setPixels(pixels, 0, width, 0, 0, width, height);
		return bmOut;
	}
	@Override
    public Tile getTile(int x, int y, int z) {
        String urlStr = null;
        // "geo" requests the JPEG scan layer, while "pc" and "parc" request the PNG parcels layer.
        // z, y and x become TILEMATRIX, TILEROW and TILECOL.
        if(type.equals("geo")){   
        	urlStr = "http://wxs.ign.fr/" + IGN_KEY + "/geoportail/wmts?"
                    + "LAYER=GEOGRAPHICALGRIDSYSTEMS.MAPS.SCAN-EXPRESS.STANDARD&"
                    + "FORMAT=image/jpeg&"
                    + "SERVICE=WMTS&"
                    + "VERSION=1.0.0&"
                    + "REQUEST=GetTile&"
                    + "STYLE=normal&"
                    + "TILEMATRIXSET=PM&"
                    + "TILEMATRIX=" + z + "&"
                    + "TILEROW=" + y + "&"
                    + "TILECOL=" + x + "&";
        }else if(type.equals("pc")  || type.equals("parc")){		
		  urlStr = "http://wxs.ign.fr/" + IGN_KEY + "/geoportail/wmts?"
	            + "LAYER=CADASTRALPARCELS.PARCELS&"
	            + "FORMAT=image/png&"
	            + "SERVICE=WMTS&"
	            + "VERSION=1.0.0&"
	            + "REQUEST=GetTile&"
	            + "STYLE=normal&"
	            + "TILEMATRIXSET=PM&"
	            + "TILEMATRIX=" + z + "&"
	            + "TILEROW=" + y + "&"
	            + "TILECOL=" + x + "&";
        }
        	Log.d("url", urlStr);
            URL url = null;
			try {
				url = new URL(BaseWebService.otherServerUrl(urlStr));
			} catch (MalformedURLException e) {			
				// A malformed URL is treated as impossible, and the AssertionError propagates out
				// of getTile.
				throw new AssertionError(e);
			}
			// For example, type "pc" with z=15, y=11000 and x=16500 gives the key
			// "tilepc151100016500".
			String keyCache ="tile"+ type+z+y+x;
			Log.d("key :",keyCache);
			byte[] image = null;
	        // A cache entry that fails to parse is treated as a miss and downloaded instead.
	        try
	        {
	            image = readBytes(keyCache);
	        }
	        catch (Exception e) {            	
            	e.printStackTrace();
            	image=downloadData(url, z, keyCache);
            }
			// Also reached when the download in the catch branch returned null, which makes a
			// second download attempt.
			if(image==null)
			{
				image=downloadData(url, z, keyCache);
			}
			if (image != null) {
				Log.d("data:", "ok");
	            // Every tile is declared as 256 by 256, whatever size the downloaded image has.
	            return new Tile(256, 256, image);
	        } else {
	        	Log.d("data : ", "null");
	            return null;
	        }	       
    }   

    /**
     * Stores the array as text, so { 1, -2, 3 } becomes "[1, -2, 3]". commit writes synchronously
     * on the calling thread.
     */
    public void writeBytes( String key, byte[] value ) {		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString( key, Arrays.toString(value));
		editor.commit();
	}
    /**
     * Strips the brackets, splits on ", " and parses each number back into a byte, and a missing
     * key returns null. An empty cached array, stored as "[]", yields one empty token, so
     * parseByte throws and getTile downloads the tile again.
     */
    public byte[] readBytes(String key){
    	String s = preferences.getString(key, null);
    	byte[] bytes = null;
    	  if (s!=null) {
    	    String[] nums = s.substring(1, s.length()-1).split(", ");
    	    bytes = new byte[nums.length];
    	    for (int i = 0; i < nums.length; i++) {
    	      bytes[i] = Byte.parseByte(nums[i]);
    	    }
    	  }
    	  return bytes;
    } 
	
}
