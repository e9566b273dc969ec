/*
 * Fetches one ad for a MIDlet from an HTTP ad server and turns the reply into a click URL and an
 * Image. The constructor checks and stores the caller's parameter table, and load starts an
 * AdLoaderThread. handleResponse, also reachable through the static handleResponseFor, builds the
 * query URL, downloads the reply, finds the status, client id, click URL and image URL by
 * searching for fixed markers, and then fetches the image. Transport is either HttpConnection or a
 * raw socket held in static fields that every loader shares and reuses until a failure closes it.
 * A client id returned by the server is kept in a RecordStore named after the app id and sent back
 * on later requests.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

class AdLoader {

	/* Ad Status Codes:

		2 - Internal Error
		3 - House Ad
		4 - Invalid input or unknown app ID
		
	*/	private    int status = 0;
	
	/**
	 * Needed by readParameters, which reads the IA-X-connection application property from it to
	 * choose between HTTP and sockets.
	 */
	MIDlet midlet;

    /**
     * The requested ad height and width; buildRequestUrl sends them as the h and w query
     * parameters.
     */
    private int height;
    private int width;
    /**
     * Reset to false by load and set to true only after a mode 1 request has stored its image and
     * click URL in the canvas list.
     */
    private boolean loaded = false;

    /**
     * Filled by handleResponse from the text between the tns:URL tags, with each "amp;" removed.
     */
    private String clickUrl;
    private String responseText;
    /**
     * Taken from the record store before each request; it stays "-1" when no single stored record
     * could be read.
     */
    private String clientId;

    private String appID;
    private String sdkVersion = "1.0.9";

    /**
     * Sent as the v query parameter; it is built from sdkVersion once, when the loader is
     * constructed.
     */
    private String version = "2.0.1-J2ME-" + sdkVersion;

    private String requestUrl;

    
    private Image image;


    /**
     * The text inside the quotes after Error= in the reply; handleResponse matches it against OK,
     * House Ad, Invalid Input and Unknown AppID.
     */
    private String responseStatus;

    private String responseBody;

    private InputStream inputStream = null;

    /**
     * Replaced with an empty buffer at the start of each fetchResponse.
     */
    private StringBuffer responseBuffer;

    /**
     * Base URLs for normal requests: m2m1Url is used over HTTP, m2m2Url is used over sockets, and
     * readParameters derives the socket host from m2m2Url.
     */
    private final String m2m1Url = "http://m2m1.adserver.example/simpleM2M/clientRequestAd?";
    private final String m2m2Url = "http://m2m2.adserver.example/simpleM2M/clientRequestAd?";

    /**
     * Base URLs used when testMode is 1 or 2; each is followed by a verbose=true flag.
     */
    private final String testUrl1 =
	"http://test01.adserver.example:8080/simpleM2M/clientRequestAd?";
    private final String testUrl2 =
	"http://test02.adserver.example:8080/simpleM2M/clientRequestAd?";

    /**
     * May be null; getParam then returns "" for every key.
     */
    private Hashtable params;

    /**
     * Sent as po; readParameters falls back to a fixed default when the caller gives none.
     */
    protected String distributionId = "";
    protected String gender = "";
    protected String location = "";
    protected String extraParam = "";
    
    
    
    
    
    private AdListener listener;

    protected AdListener getListener() {	
		return listener;
	}

	protected void setListener(AdListener listener) {
		this.listener = listener;
	}

    /**
     * Static forwarders that let package code set the private mode and status, run handleResponse
     * and read the listener on a given loader.
     */
    static void setMode(AdLoader adLoader, int mode) {
        adLoader.mode = mode;
    }

    static void handleResponseFor(AdLoader adLoader, boolean fullScreen) throws IOException {
        adLoader.handleResponse(fullScreen);
    }

    static void setStatus(AdLoader adLoader, int status) {
        adLoader.status = status;
    }

    static AdListener getListenerOf(AdLoader adLoader) {
        return adLoader.listener;
    }
    
    
    /**
     * Starts at -1 and is set by readParameters, which stores 0 when the age is missing or not a
     * number; buildRequestUrl sends it only within 1..120.
     */
    protected int age = -1;

    protected String keywords = "";

    /**
     * 1 or 2 selects testUrl1 or testUrl2 in buildRequestUrl; any other value, including a failed
     * parse, selects the production URLs.
     */
    protected int testMode = 0;

    /**
     * Set true by readParameters only when the IA-X-connection property parses to 1.
     */
    protected boolean useSocket = false;

    protected String uniqueIdSha1 = "";

    protected String uniqueIdMd5 = "";

    protected String gpsLocation = "";

    /**
     * Static, so the texts are shared by all loaders; each constructed loader overwrites them with
     * its own validated values or the defaults.
     */
    protected static String goButtonText = "GO"; // By default

    protected static String skipButtonText = "SKIP"; // By default

    /**
     * Connections opened lazily by fetchSocketBytes and fetchSocketImage, one to the main host and
     * one to the CDN host, and kept open across requests; closeSocket nulls them so the next call
     * opens them again.
     */
    protected static SocketConnection socket;

    protected static SocketConnection imageSocket;

    protected static DataOutputStream socketOut;

    protected static DataOutputStream imageSocketOut;

    protected static DataInputStream socketIn;

    protected static DataInputStream imageSocketIn;

    /**
     * Each reader wraps the matching DataInputStream; response headers are read one char at a time
     * through the reader and the body is read as bytes from the DataInputStream.
     */
    protected static InputStreamReader socketReader;

    protected static InputStreamReader imageSocketReader;

    /**
     * Host name taken from m2m2Url by readParameters; handleResponse uses it to decide which
     * socket serves an image URL.
     */
    private String host;

    private String hostSuffix;

    private final String cdnPrefix = "cdn1";

    /**
     * CDN host followed by ":80", derived by readParameters from the host suffix; fetchSocketBytes
     * and fetchSocketImage connect imageSocket to it.
     */
    private String cdnAddress;

    /**
     * Main host followed by ":80"; it is used both as the connect address and as the Host header
     * value.
     */
    private String socketAddress;

    /**
     * Together these frame a minimal request: "GET " + URL + " HTTP/1.1\r\nHost: " + address + a
     * blank line.
     */
    private final String httpHostHeader = " HTTP/1.1\r\nHost: ";

    private final String headerEnd = "\r\n\r\n";

    /**
     * Set to true when the last image response was a GIF and to false otherwise.
     */
    private static boolean gifFlag = false;

    GifDecoder gifDecoder;

    /**
     * Filled from Manager.getSupportedContentTypes(null) whenever a GIF arrives in mode 2.
     */
    private String[] supportedTypes;

    // 1 = ad is collected into the canvas list, 2 = ad is shown directly
    private int mode = 0;

    /**
     * Static result of the last supported-type scan; when it is false, GIFs are decoded with
     * GifDecoder.
     */
    static boolean gifSupported = false;

    /**
     * The fields must be set before readParameters runs, because it reads appID, params and
     * midlet.
     */
    AdLoader(MIDlet midlet, String appID, int width, int height,
	          Hashtable params) {

        this.midlet = midlet;
        this.params = params;
        this.appID = appID;
        this.width = width;
        this.height = height;
        readParameters();

    }

    protected String getClickUrl() {
		return clickUrl;
    }

    protected Image getImage() {
		return image;
    }

    protected void setImage(Image image) {
		this.image = image;
    }

    protected int getStatus() {
		return status;
    }

    /**
     * Any exception while starting the thread is reported the same way as a server failure: status
     * 2, onAdFailed if a listener is set, and the canvas waiter woken so it is not left blocked.
     */
    protected void load(boolean fullScreen) {


        loaded = false;
        try {


            new AdLoaderThread(this, fullScreen).start();

        } catch (Exception e) {
          status =2;
                if(null !=listener)
		listener.onAdFailed();
            AdCanvas.getInstance().notifyWaiter();
        }

    }

    /**
     * Must run before handleResponse reads responseBody; it loads the stored client id first
     * because buildRequestUrl puts it into the URL.
     */
    private void fetchResponse(boolean fullScreen) throws IOException {

        responseBuffer = new StringBuffer();
        responseStatus = " ";
        
        

        clientId = loadClientId(appID);

        requestUrl = buildRequestUrl(fullScreen);

        responseBody = downloadText(requestUrl);

        // "Error=" has six characters, so +7 also skips the opening quote; with Error="OK" the
        // text after index1 starts at O, and index2 stops at the closing quote, giving OK.
        int index1 = responseBody.indexOf("Error=") + 7;
        String temp = responseBody.substring(index1);
        int index2 = temp.indexOf("\"");

        responseStatus = temp.substring(0, index2);
    }

    /**
     * The status decides the path: OK or House Ad fetches the image, Invalid Input or Unknown
     * AppID sets status 4, and anything else sets status 2; each path ends by waking the AdCanvas
     * waiter.
     */
    private void handleResponse(boolean fullScreen) throws IOException {
	String tnsUrl = "<tns:URL>";
	String tnsUrlEnd = "</tns:URL>";
	String tnsImage = "<tns:Image>";
	String tnsImageEnd = "</tns:Image>";

	String imageUrl;

	fetchResponse(fullScreen);

	// "Client Id=" has ten characters, so +11 skips the opening quote and the id ends at the next
	// quote.
	int index1 = responseBody.indexOf("Client Id=") + 11;
	String temp = responseBody.substring(index1);

	String receivedClientId = temp.substring(0, temp.indexOf("\""));

	// The id from every reply is written back, so the next request sends it as cid.
	storeClientId(receivedClientId);

	// A house ad is handled like OK, except that status is set to 3.
	if (responseStatus.indexOf("OK") != -1
                    || responseStatus.indexOf("House Ad") != -1) {
                        if(responseStatus.indexOf("House Ad") != -1)
                        status = 3; // HOUSE AD

                        // The click URL is the text between the first <tns:URL> and the first
                        // </tns:URL>, and the image URL is found the same way with the tns:Image
                        // tags.
                        int index1Url = responseBody.indexOf(tnsUrl)
                + tnsUrl.length();

		int index2Url = responseBody.indexOf(tnsUrlEnd);
		// click Url
		clickUrl = responseBody.substring(index1Url, index2Url);

                // image Url
		int index1Image = responseBody.indexOf(tnsImage)
                + tnsImage.length();

		int index2Image = responseBody.indexOf(tnsImageEnd);

		imageUrl = responseBody.substring(index1Image, index2Image);


                
		// Removes every "amp;" so that an escaped "&amp;" becomes "&"; for example a=1&amp;b=2
		// becomes a=1&b=2.
		while (imageUrl.indexOf("amp;") != -1) {
                String part1 = imageUrl.substring(0, imageUrl.indexOf(
                "amp;"));
                String part2 = imageUrl.substring(imageUrl
                .indexOf("amp;") + 4);
                imageUrl = part1 + part2;
                }
               while (clickUrl.indexOf("amp;") != -1) {
		String part1 = clickUrl
                .substring(0, clickUrl.indexOf("amp;"));
                String part2 = clickUrl.substring(clickUrl
                .indexOf("amp;") + 4);
               clickUrl = part1 + part2;
                }

                // Mode 1 downloads raw bytes and builds the Image here, then stores it and the
                // click URL at the front of the canvas list.
                if(mode == 1) {
                
                        // HTTP is used unless sockets are on; with sockets, an image URL that
                        // contains the main host goes over the main socket and any other URL goes
                        // over the CDN socket.
                        if (!useSocket) {         
                                    byte[] imageData = downloadBytes(imageUrl);
                                    if(null != imageData)
                                    image =  Image.createImage( imageData, 0, imageData.length );
                        
                        } else if (useSocket && imageUrl.indexOf(host) != -1) {
                                    byte[] imageData = fetchSocketBytes(imageUrl, false);
                                       if(null != imageData)
                                    image =  Image.createImage( imageData, 0, imageData.length );
                        } else {
                                    byte[] imageData = fetchSocketBytes(imageUrl, true);
                                        if(null != imageData)
                                    image =  Image.createImage( imageData, 0, imageData.length );
                                    }
                            
                            
                        // Inserting at 0 and then at 1 leaves the image first and the click URL
                        // second, ahead of any earlier items.
                        AdCanvas.getInstance().adItems.insertElementAt(image, 0);
                        AdCanvas.getInstance().adItems.insertElementAt(clickUrl, 1);
                        loaded = true;
                        
                        // Wakes whatever waits on the canvas once the list holds the new ad.
                        AdCanvas.getInstance().notifyWaiter();
                        
                        
		} else if(mode == 2) {

			// Mode 2 uses the image methods, which can decode a GIF themselves, and then shows the
			// canvas directly.
			if (!useSocket) {         
                            image =  downloadImage(imageUrl);
			   
                        } else if (useSocket && imageUrl.indexOf(host) != -1) {
                           	
                           	image = fetchSocketImage(imageUrl, false);
			
                        } else {
				
				image = fetchSocketImage(imageUrl, true);
				
			}

                        
			// The canvas is made current and repainted before the waiter is woken, so the image
			// set above is drawn.
			Display.getDisplay(AdCanvas.midlet).setCurrent(AdCanvas.getInstance().displayable);
			
			AdCanvas.getInstance().repaint();
			AdCanvas.getInstance().notifyWaiter();
				
                }
   
            } else if(responseStatus.indexOf("Invalid Input") != -1 ||
               responseStatus.indexOf("Unknown AppID") != -1) {
           
              // Status 4 means the server rejected the app id or the parameters; the listener is
              // told and the waiter is woken.
              System.out.println("You are using Invalid input parameters. Can you please check the app Id that you're using and try again?");
              
status = 4;

                  if(null !=listener)
		listener.onAdFailed();
            AdCanvas.getInstance().notifyWaiter();
         
           

           } else {

              // Every other status text, including an empty one, is treated as an internal error
              // with status 2.
              System.out.println( "Internal Error occured. if this problem consists, please email support@adserver.example " );

status = 2;

                  if(null !=listener)
		listener.onAdFailed();

            AdCanvas.getInstance().notifyWaiter();
          }

    }

    /**
     * Reads the single record of the store named after this.appID; if the store does not hold
     * exactly one record, or any call fails, "-1" is returned.
     */
    private String loadClientId(String appID) {

        String recordName = this.appID;
        String ret = "-1";
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, true);

            // Only exactly one record counts as a stored id; zero or several records leave the
            // result at "-1".
            if (store.getNumRecords() == 1) {

                byte[] raw = new byte[store.getRecordSize(1)];

                int recordSize = store.getRecord(1, raw, 0);

                ret = new String(raw, 0, recordSize);
                store.closeRecordStore();
            }

        } catch (Exception e) {

        }

        return ret;
    }

    /**
     * Overwrites record 1 when the store holds exactly one record and adds a record otherwise; any
     * failure is ignored, so the id is simply not saved.
     */
    private void storeClientId(String clientId) {

        String recordName = this.appID;
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, true);

            if (store.getNumRecords() == 1) {
                store.setRecord(1, clientId.getBytes(), 0, clientId.getBytes().length);

            } else {
                store.addRecord(clientId.getBytes(), 0, clientId.getBytes().length);
            }

            store.closeRecordStore();

        } catch (Exception e) {

        }

    }

    /**
     * The base URL depends on testMode and then useSocket; the fixed parameters aid, v, cid, po, h
     * and w always follow, and each optional parameter is appended only when it holds a value.
     */
    private String buildRequestUrl(boolean fullScreen) {

        String url;

        // Test URLs already end with "verbose=true&", so the aid parameter can be appended
        // straight after them in each case.
        if(testMode == 1){
           url = testUrl1 + "verbose=true"+"&";
           
        } else if (testMode ==2){
            url = testUrl2+"verbose=true"+"&";
        } else{
	if (useSocket) {
            url = m2m2Url;
            

        } else{
            url = m2m1Url;
            
        }
}
        // Values are appended exactly as stored; readParameters has already removed their spaces.
        url += "aid" + "="
                + appID;

        url += "&" + "v" + "="
                + version;

        url += "&" + "cid" + "="
        + clientId;

        url += "&" + "po" + "="
                + distributionId;

        url += "&" + "h"
                + "=" + height;

        url += "&" + "w"
                + "=" + width;

        // An age of 0 (missing or unparseable) or -1 (never set) is left out of the request.
        if (age > 0 && age <= 120) {
            url += "&" + "a" + "="
                    + age;
        }

        if (!gender.equals("")) {
	    url += "&" + "g" + "="
                    + gender;
        }

        if (!keywords.equals("")) {
	    url += "&" + "k"
                    + "=" + keywords;
        }

        if (!gpsLocation.equals("")) {
	    url += "&" + "lg"
                    + "=" + gpsLocation;
        }

        // isValidLocation prints a message when the format is wrong, and the location is then left
        // out of the request.
        if (!location.equals("") && isValidLocation()) {
	    url += "&" + "l" + "="
                    + location;
        }

        if (!uniqueIdSha1.equals("")) {
	    url += "&" + "iesha"
                    + "=" + uniqueIdSha1;
        }

        if (!uniqueIdMd5.equals("")) {
	    url += "&" + "iemd" + "="
                    + uniqueIdMd5;
        }

	   // Only true is ever sent, as fs=true; a non-fullscreen request omits the parameter.
	   if (fullScreen) {
		
	        url += "&fs=" + fullScreen;

	   }

        return url;
    }

    /**
     * Issues a GET and returns the body; a status other than 200 throws an IOException carrying
     * the code, and the stream and connection are closed after a successful read.
     */
    protected synchronized byte[] downloadBytes (String url ) throws IOException {
        HttpConnection c = null;
	    
	    InputStream input = null;

            // never taken: nothing has been opened yet
            if (c != null) {
		        try {
                    if (input != null) {
					   input.close();
			                     input = null;
		                      }
		                     if (c != null) {
			                 c.close();
			                 c = null;
		                     }
		       } catch (Exception ignore) {
		   }
	    }
	    c = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

	        c.setRequestMethod(HttpConnection.GET);

	        // getResponseCode sends the request, so the status is checked before any body bytes
	        // are read.
	        int rc = c.getResponseCode();
		    
		    if (rc != HttpConnection.HTTP_OK) {
			throw new IOException("HTTP response code: " + rc);
	        }

	    input = c.openInputStream();
            // getLength returns -1 when the server sends no length, which selects the
            // growing-buffer path below.
            int length = (int) c.getLength();
            c.getType();
            byte[] image_data;
            int size;
            int actualDownloaded;

                                // Only its length of 10240 is used, as the starting size and as
                                // the growth step for replies of unknown length.
                                byte[] data = new byte[10240];
                int amtRead = 0;
                                boolean unknownSize=false;
                size = length;
                actualDownloaded = 0;
                // A known length sizes the buffer exactly; for example a length of 2500 gives a
                // 2500-byte array that is read until 2500 bytes have arrived.
                if ( size <= 0 ) {
                                        // size unknown: start with a 10 KB buffer and grow it while reading
                                        size = data.length;
                                        unknownSize = true;
		    }
                                
                image_data = new byte[size];
                // read returns -1 at the end of the stream, which ends the loop; a known length
                // also ends it once that many bytes have been read.
                while ( amtRead != -1 ) {
                                        amtRead = input.read( image_data, actualDownloaded, image_data.length - actualDownloaded );
                                        if ( amtRead > 0 ) {
                                                actualDownloaded += amtRead;
                    }
                                        
                                        // When a buffer of unknown size is full it grows by 10240
                                        // bytes, so 10240 becomes 20480, then 30720, and so on.
                                        if ( unknownSize ) {
                        if ( actualDownloaded == image_data.length ) {
                                                        byte[] oldImage = image_data;
                                                        image_data = new byte[oldImage.length + data.length];
                                                        System.arraycopy(oldImage, 0, image_data, 0, oldImage.length);
                            size = 102400;
                                                } else {
                            size = image_data.length - actualDownloaded;
                    }
                                        } else if ( actualDownloaded == size ) {
                                                // Forcing -1 stops the loop without another read
                                                // once the declared length is complete.
                                                amtRead = -1;
                                        }
                }

	    if (input != null) {
		input.close();
                input = null;
            }
	    if (c != null) {
		c.close();
                c = null;
        }
        return image_data;

}    

    private void readParameters() {   
    
         // With no app id, status 4 is set and no other parameter is read, so the socket addresses
         // stay null and useSocket stays false.
         if(null ==appID || appID == ""){
           
           status = 4;
          
           
       }else {
        // Every value has its spaces removed by replace, which returns "" for a missing key, so
        // none of these fields becomes null here.
        distributionId = replace(getParam("Key_Distribution_Id"), " ", "");
        if(null == distributionId || "".equals(distributionId)){
		distributionId = "551";
	}
	
	try{
        // A missing or non-numeric value makes parseInt throw, which leaves testMode at 0.
        testMode  = Integer.parseInt(getParam("Key_TestMode"));
        }catch(Exception ex){
            testMode = 0;
        }
        // optional parameters:
        gender = replace(getParam("Key_Gender"), " ", "");
        // Only the eight listed spellings are kept; any other non-empty value is cleared and
        // reported.
        if(null !=gender && !gender.equals("") && !gender.equals("female") && !gender.equals("Female") 
            && !gender.equals("f") && !gender.equals("F") && !gender.equals("male") && !gender.equals("Male") 
                 && !gender.equals("m") && !gender.equals("M")) {
             gender ="";
             System.out.println("The Gender is invalid. Use one of the following: female/Female/f/F/male/Male/m/M ");
        }
	    // A value that is not an integer, or no value at all, sets age to 0, which buildRequestUrl
	    // then omits.
	    String ageText = replace(getParam("Key_Age"), " ", "");
        if(null !=ageText & !ageText.equals("")){
            try{
        age = Integer.parseInt(ageText);
            }catch (Exception e) {
                System.out.println("The Age is invalid. should be > 0 and < 120 ");
                age = 0;
            }
        } else {
            age = 0;
        }
        keywords = replace(getParam("Key_Keywords"), " ", "");
	    gpsLocation = replace(getParam("Key_Gps_Location"), " ", "");
        // An empty value also fails the check, so it is reported and left empty.
        if(!isValidGpsLocation(gpsLocation)) {
            System.out.println("gps coordinates are invalid. Should be provided in latitude, longitude format. For example: 53.542132,-2.239856");
            gpsLocation = "";
        }
	    uniqueIdSha1 = replace(getParam("Key_Unique_Id_Sha1"), " ", "");
        uniqueIdMd5 = replace(getParam("Key_Unique_Id_Md5"), " ", "");
	    location = replace(getParam("Key_Location"), " ", ""); 
        
        // The button texts must have 1 to 5 characters and must pass isAlphanumeric; otherwise
        // they go back to GO and SKIP.
        goButtonText = replace(getParam("Key_interstitial_GO_btn"), " ", "");
        if(goButtonText.length() == 0 || goButtonText.length() > 5 || !isAlphanumeric(goButtonText)) {
            System.out.println("interstitial_GO_txt is NOT Valid!");
            goButtonText = "GO";
        }
	 
        skipButtonText = replace(getParam("Key_interstitial_SKIP_btn"), " ", "");
	 if(skipButtonText.length() == 0 || skipButtonText.length() > 5 || !isAlphanumeric(skipButtonText)) {
	     System.out.println("interstitial_SKIP_txt is NOT Valid!");
            skipButtonText = "SKIP";
        }

        // substring(7) skips the seven-character scheme prefix, and the host name ends at the
        // first slash.
        host = m2m2Url.substring(7);
        int endIndex = host.indexOf("/");
        
        if (endIndex != -1) {
            host = host.substring(0, endIndex);
            socketAddress = host + ":80";
            // Dropping the first four characters of the host leaves the suffix that follows
            // cdnPrefix in the CDN address, which also uses port 80.
            hostSuffix = host.substring(4);
            cdnAddress = cdnPrefix + hostSuffix + ":80";
        }
        try {
        	// A missing property makes parseInt throw, so HTTP stays the default; only the value 1
        	// turns sockets on.
        	int iaXconnection = Integer.parseInt(midlet.getAppProperty("IA-X-connection"));
        	if(iaXconnection == 1) {
        		useSocket = true;
        	} else {
        		useSocket = false;
        	}
        } catch (Exception ex) {
        	useSocket = false; 
        }
       
       }
    }

    /**
     * Replaces every occurrence of oldSub and returns "" for a null input; for example replace("a
     * b c", " ", "") gives "abc".
     */
    private static String replace(String onStr, String oldSub,
	           String newSub) {
        if (null != onStr) {
        StringBuffer r = new StringBuffer();
        int i;
        // Each pass copies the text before the match plus newSub and continues after the match, so
        // replaced text is never searched again.
        while ((i = onStr.indexOf(oldSub)) != -1) {
            r.append(onStr.substring(0, i) + newSub);
	        onStr = onStr.substring(i + oldSub.length());
	}
	r.append(onStr);
	return r.toString();
    }
        return "";
}
    
// Sends a GET over a kept-open raw socket and returns the response body

protected synchronized byte[] fetchSocketBytes (String urlStr, boolean imageSock) throws IOException {
       // Sends a GET over the kept-open socket and returns the body. A status line without HTTP
       // and 200 throws an IOException carrying that line, and a timeout or end of stream closes
       // the socket and returns null.
       byte[] buf;

  		boolean isHttpOk = false;

  		int bytesRead = 0;

  	    try {
  	    		// The main socket talks to socketAddress and the image socket talks to cdnAddress;
  	    		// each is opened only while its static field is null.
  	    		if(!imageSock) {
  	    			if (socket == null) {
  	    				// The third argument asks for timeout exceptions; they arrive as
  	    				// InterruptedIOException and are caught below.
  	    				socket = (SocketConnection) Connector.open(
  	    	  						"socket://" + socketAddress,
  	    	  						Connector.READ_WRITE, true);
  			
  	    	  			socket.setSocketOption(SocketConnection.KEEPALIVE, 2);
  	    	  			socketOut = socket.openDataOutputStream();
  	    			}
  			
  	    				
  	    			// The request is written before the input streams are created, and the streams
  	    			// are created only once for each open socket.
  	    			byte[] socketBuffer = ("GET " + urlStr + httpHostHeader + socketAddress
  	    					+ headerEnd).getBytes();

  	    			socketOut.write(socketBuffer);
  	    			socketOut.flush();

  	    			if (null == socketIn || null == socketReader) {
  	    				socketIn = new DataInputStream(socket.openInputStream());
  	    				socketReader = new InputStreamReader(socketIn);
  	    			}

              } else {
  	    			if (imageSocket == null) {
  	    				imageSocket = (SocketConnection) Connector.open(
  	    	  								"socket://" + cdnAddress,
  	    	  								Connector.READ_WRITE, true);
  			
  	    	  		imageSocket.setSocketOption(SocketConnection.KEEPALIVE, 2);
  	    	  		imageSocketOut = imageSocket.openDataOutputStream();
  	    			}

  			
  	    			byte[] socketBuffer = ("GET " + urlStr + httpHostHeader
  	    					+ cdnAddress + headerEnd).getBytes();

  	    			imageSocketOut.write(socketBuffer);
  	    			imageSocketOut.flush();

  	    			if (null == imageSocketIn || null == imageSocketReader) {
  	    				imageSocketIn = new DataInputStream(imageSocket
  	    	  								.openInputStream());
  	    				imageSocketReader = new InputStreamReader(imageSocketIn);
  	    			}
  			 }
  			

  		// The header buffer starts with room for 150000 characters; contentLength stays 0 when no
  		// Content-Length header is seen.
  		int contentLength = 0;
  		int top = 150000;
  		int bytesToRead = 0;
  		StringBuffer buffer = new StringBuffer(top);
  		int data = 0;
  		    
  		// Headers are read one char at a time until the buffer holds a blank line, so nothing
  		// after the header is consumed through the reader.
  		while ( data != -1 ) {
  			if(!imageSock) {
  				data = socketReader.read();
  			} else {
  				data = imageSocketReader.read();
  		    	}
		    
  			char c = (char) data;
  			buffer.append(c);
		    
  			// Every header line is scanned; "Content-Length:" has 15 characters, so the number
  			// starts right after it and is trimmed before parsing.
  			if (buffer.toString().indexOf("\r\n\r\n") > 0) {
  				Vector list = split(buffer.toString(), "\r\n");
  					
  				for (int j = 0; j < list.size(); j++) {
  					if (list.elementAt(j).toString().indexOf("Content-Length") >= 0) {
  							contentLength = Integer.valueOf(
  								list.elementAt(j)
  								.toString()
  								.substring(
  								list.elementAt(j)
  								.toString()
  								.indexOf("Content-Length:") + 15,
  								list.elementAt(j)
  								.toString()
  								.length()).trim()).intValue();
  						}
  						
  						
  						// The outcome depends only on the first line, the status line, which must
  						// contain both HTTP and 200.
  						if (list.elementAt(0).toString().indexOf("HTTP") != -1
              && list.elementAt(0).toString().indexOf("200") != -1) {
	              
            		isHttpOk = true;
	            
  					} else {
		      
            				isHttpOk = false;
  					}
  				}
  				
                // Exactly contentLength bytes are read, one at a time, from the DataInputStream
                // under the reader; with a length of 0 an empty array is returned.
                if (isHttpOk) {
                    bytesToRead = contentLength;
				    buf = new byte[bytesToRead];
  					
				    while ( bytesRead < bytesToRead ) {
					    if(!imageSock) {
                buf[bytesRead] = socketIn.readByte();
					    } else {
                buf[bytesRead] = imageSocketIn.readByte();
				    }  
					    bytesRead++;
  				}

                    return buf;
  		    }
                // A status line that is not 200 becomes the message of the IOException, which the
                // handler below turns into a closed socket and a rethrow.
                throw new IOException(list.elementAt(0).toString());
            }
  		}
  	    } catch (InterruptedIOException iioe) {
  	        
        } catch (IOException ioe) {
            // Any I/O failure closes the socket that was used, so the next call reconnects, and
            // then passes the exception on.
            closeSocket(imageSock);
            throw ioe;
        }
        // Reached after a timeout or when the stream ends before the header is complete; the
        // socket is closed and null is returned.
        closeSocket(imageSock);
return null;
}

    // Closes a kept-open socket that failed or ended, so that the next request opens it anew
    private static void closeSocket(boolean imageSock) {
        try {
            // in the order they were opened, so that a stream never opened stops no earlier close
            if (!imageSock) {
                socket.close();
                socketOut.close();
                socketIn.close();
            } else {
                imageSocket.close();
                imageSocketOut.close();
                imageSocketIn.close();
            }
        } catch (Exception ignore) {
        }
        // The fields are cleared even when a close threw, so the null checks in the fetch methods
        // reopen the connection.
        if (!imageSock) {
            socket = null;
            socketOut = null;
            socketIn = null;
            socketReader = null;
        } else {
            imageSocket = null;
            imageSocketOut = null;
            imageSocketIn = null;
            imageSocketReader = null;
        }
    }
    
    
    
    
    

    /**
     * Returns the pieces between separators in order; a null input gives an empty Vector, and an
     * empty last piece is not added.
     */
    protected Vector split(String orig, String separator) {
	Vector v = new Vector();
	if (orig != null) {
	    int i = 0;
	    int j = 0;
        // The search resumes one character after the start of each match.
        while ((i = orig.indexOf(separator, j)) != -1) {
		v.addElement(orig.substring(j, i));
		j = i + 1;
	    }
	    if (j < orig.length()) {
		v.addElement(orig.substring(j));
	    }
	}
	return v;
    }

    /**
     * Uses the same transport as the rest of the request, HTTP or the main socket, and decodes the
     * bytes as UTF-8.
     */
    protected synchronized  String downloadText(String url) throws IOException {
    
    String toReturn = "";
        byte[] bytes = new byte[0];
        if (!useSocket) {
            bytes = downloadBytes(url);
        } else {
        	
            bytes = fetchSocketBytes(url, false);
        }

        // fetchSocketBytes returns null after a timeout, and that case gives "" instead.
        if (bytes != null){
	        toReturn = new String(bytes, "utf-8");
            
        }

	    return toReturn;
}

    /**
     * Downloads an image over HTTP. In mode 2 a GIF is decoded by GifDecoder when the platform
     * does not list image/gif; other types are read fully and passed to Image.createImage.
     */
    protected Image downloadImage(String imageUrl) throws IOException {

	
	HttpConnection c = null;
        DataInputStream in =null;
	Image image = null;


	try{
            c = (HttpConnection) Connector.open(imageUrl);
                    c.setRequestMethod("GET");
                    int rc = c.getResponseCode();
                    if (rc != HttpConnection.HTTP_OK) {
                            throw new IOException("HTTP response code: " + rc);
                    }

                    int length = (int) c.getLength();
                        in = c.openDataInputStream();
                    String gifType = c.getType();
        
                   
        
                    // Only mode 2 takes this branch; it also marks the ad as ready and opening on
                    // AdCanvas after decoding.
                    if (mode == 2 && null != gifType && gifType.equals("image/gif")) {
		
                            gifFlag = true;

                            // Passing null asks Manager for the content types supported over all
                            // protocols.
                            supportedTypes = Manager.getSupportedContentTypes(null);
                            int j = supportedTypes.length;

                            gifSupported = false;
                            for (int i = 0; i < j; i++) {
                                    if (supportedTypes[i] == "image/gif") {
                                            gifSupported = true;
                                    }
                            }
                            // When GIF is reported as supported, neither decoding nor reading
                            // happens here and the local image stays null.
                            if (!gifSupported) {
                                    gifDecoder = new GifDecoder();
                                    if (gifDecoder != null) {
                                            if (gifDecoder.decode(in) == 0) {
                                                    image = gifDecoder.getImage();
                                                    gifDecoder.closeInput();
                                            } else {
                                                    throw new IOException("GIF decoding failed");
                                            }
                                            // These flags are set only after a successful decode;
                                            // a decode result other than 0 throws first.
                                            AdCanvas.adReady = true;
                                            AdCanvas.opening = true;
												
                                    }
                            }
                    } else if (!gifType.equals("image/gif")) {

                            // The read loop matches downloadBytes: an exact buffer when the length
                            // is known, and 10240-byte growth when it is not.
                            gifFlag = false;
                            byte[] data = new byte[10240];
                            int amtRead = 0;

                            int size = length;
                            int actualDownloaded = 0;

                            boolean unknownSize = false;
                            if (size <= 0) {
                                    // size unknown: start with a 10 KB buffer and grow it while reading
                                    size = data.length;
                                    unknownSize = true;
                            }


                            byte[] image_data = new byte[size];
                            while (amtRead != -1) {

                                      amtRead = in.read(image_data, actualDownloaded,
                                                      image_data.length - actualDownloaded);

                                      if (amtRead > 0) {
                                              actualDownloaded += amtRead;
                                      }


                                  if (unknownSize) {
                                        if (actualDownloaded == image_data.length) {
                                                byte[] oldImage = image_data;
                                                image_data = new byte[oldImage.length + data.length];
                                                System.arraycopy(oldImage, 0, image_data, 0,
                                                                oldImage.length);
                                                size = 102400;
                                        } else {
                                                size = image_data.length - actualDownloaded;
                                        }

                                  } else if (actualDownloaded == size) {
                                        amtRead = -1;
                                  }


                              }

                              // The returned Image and the one stored in this.image are created
                              // separately from the same bytes.
                              image = Image.createImage(image_data, 0, image_data.length);
                           
                              // Mode 1 appends the image and click URL to the end of the canvas
                              // list, while handleResponse inserts them at its front.
                              if(mode == 1) {
                                this.image = Image.createImage(image_data, 0, image_data.length);
                                AdCanvas.getInstance().adItems.addElement(this.image);
                                AdCanvas.getInstance().adItems.addElement(clickUrl);
                              } else {
                                this.image = Image.createImage(image_data, 0, image_data.length);
                              }
        
                   }

            if(null !=in) {
               in.close();
            }
		if (c != null) {
			c.close();
		}
            return image;
		 
        } catch (Exception e) {
            // Every failure, including a non-200 status or a failed decode, is rethrown as an
            // IOException whose message is the original exception's text.
            throw new IOException(e.toString());
    } finally {
            if(null !=in) {
               in.close();
            }
		if (c != null) {
			c.close();
		}
	}
   
}

// Sends a GET over a kept-open raw socket and builds an image from the response body

protected synchronized Image fetchSocketImage (String urlStr, boolean imageSock) throws IOException {
    // Like fetchSocketBytes, but it builds an Image and also reads Content-Type; in mode 2 a GIF
    // is decoded straight from the socket stream when the platform does not list image/gif.
    byte[] buf = null;
	boolean isHttpOk = false;

	int bytesRead = 0;
    Image image = null;

        try {
  		if(!imageSock) {
  			if (socket == null) {
  				// When the main socket has to be opened, socketAddress is first replaced by a
  				// fixed host on port 80, and that address is also sent in the Host header.
  				socketAddress = "www.adserver.example:80";
  				socket = (SocketConnection) Connector.open(
  						"socket://" + socketAddress,
  						Connector.READ_WRITE, true);
			
  			socket.setSocketOption(SocketConnection.KEEPALIVE, 2);
  			socketOut = socket.openDataOutputStream();
			}
			
			
  			byte[] socketBuffer = ("GET " + urlStr + httpHostHeader + socketAddress
  					+ headerEnd).getBytes();

  			socketOut.write(socketBuffer);
  			socketOut.flush();

  			if (null == socketIn || null == socketReader) {
  				socketIn = new DataInputStream(socket.openInputStream());
  				socketReader = new InputStreamReader(socketIn);
  			}

            } else {
  			if (imageSocket == null) {
  				imageSocket = (SocketConnection) Connector.open(
  								"socket://" + cdnAddress,
  								Connector.READ_WRITE, true);
			
  			imageSocket.setSocketOption(SocketConnection.KEEPALIVE, 2);
  			imageSocketOut = imageSocket.openDataOutputStream();
  			}

			
  			byte[] socketBuffer = ("GET " + urlStr + httpHostHeader
  					+ cdnAddress + headerEnd).getBytes();

  			imageSocketOut.write(socketBuffer);
  			imageSocketOut.flush();

  			if (null == imageSocketIn || null == imageSocketReader) {
  				imageSocketIn = new DataInputStream(imageSocket
  								.openInputStream());
  				imageSocketReader = new InputStreamReader(imageSocketIn);
  			}
			 }
			

		int contentLength = 0;
		String contentType = "";
		int top = 150000;
		int bytesToRead = 0;
		StringBuffer buffer = new StringBuffer(top);
		int data = 0;
	    
		while ( data != -1 ) {
			if(!imageSock) {
				data = socketReader.read();
			} else {
				data = imageSocketReader.read();
		    	}
	    
			char c = (char) data;
			buffer.append(c);
	    
			if (buffer.toString().indexOf("\r\n\r\n") > 0) {
				Vector list = split(buffer.toString(), "\r\n");
					
				for (int j = 0; j < list.size(); j++) {
					// "Content-Length:" has 15 characters and "Content-Type:" has 13, so each
					// value begins right after its header name and is trimmed.
					if (list.elementAt(j).toString().indexOf("Content-Length") >= 0) {
							contentLength = Integer.valueOf(
								list.elementAt(j)
								.toString()
								.substring(
								list.elementAt(j)
								.toString()
								.indexOf("Content-Length:") + 15,
								list.elementAt(j)
								.toString()
								.length()).trim()).intValue();
						}
					if (list.elementAt(j).toString().indexOf("Content-Type") >= 0) {
							contentType = list.elementAt(j)
								.toString()
								.substring(
								list.elementAt(j)
								.toString()
								.indexOf("Content-Type:") + 13,
								list.elementAt(j)
								.toString()
								.length()).trim();
					}
					// gifFlag follows the Content-Type found so far; if the header is missing,
					// contentType stays "" and gifFlag becomes false.
					if ( null != contentType ) {
						if ( contentType.equals("image/gif") ) {
							 gifFlag = true;
		                 } else {
		                	 gifFlag = false;
		                 }
					    }
					if (list.elementAt(0).toString().indexOf("HTTP") != -1
	                    && list.elementAt(0).toString().indexOf("200") != -1) {
	                  
	                	isHttpOk = true;
	                
					} else {
	            
	                	isHttpOk = false;
					}
				}
				
				if (isHttpOk) {
					// A GIF in mode 2 returns here without reading Content-Length bytes; the
					// decoder reads directly from the DataInputStream of the socket that was used.
					if (mode == 2 && null != contentType && contentType.equals("image/gif")) {
	                    gifFlag = true;

	                    supportedTypes = Manager.getSupportedContentTypes(null);
	                    int j = supportedTypes.length;
	                    
	                    gifSupported = false;
	                    for (int i = 0; i < j; i++) {
	                            if (supportedTypes[i] == "image/gif") {
	                                    gifSupported = true;
	                            }
	                    }
	                    if (!gifSupported) {
	                            gifDecoder = new GifDecoder();
	                            if (gifDecoder != null) {
	                            	int r;
	    						        
	                                    // The decoder reads from the same socket that received the
	                                    // request, so the body is taken straight from where the
	                                    // header ended.
	                                    if(!imageSock) {
	  	      	        	                   r = gifDecoder.decode(socketIn);
	    						} else {
	                                    	r = gifDecoder.decode(imageSocketIn);
	  	                                    }
	    						            
	                                    if (r == 0) {
	                                        image = gifDecoder.getImage();
	                                    } else {
	                                        throw new IOException("GIF decoding failed");
	                                    }
	                                    
	                                    AdCanvas.adReady = true;
	                                	AdCanvas.opening = true;
										
										return image;
	                            }
	                    }
	                    return image;
					}
					// Other content is read as exactly Content-Length bytes and passed to
					// Image.createImage.
					bytesToRead = contentLength;
				    buf = new byte[bytesToRead];
					
				    while ( bytesRead < bytesToRead ) {
					    if(!imageSock) {
	                      buf[bytesRead] = socketIn.readByte();
					    } else {
	                      buf[bytesRead] = imageSocketIn.readByte();
				    }                
					    bytesRead++;
				}
				    	
	                if(null != buf) {
	                   image = Image.createImage( buf, 0, buf.length);
	                }
	     
	               return image;
	                
					    }
				// A status line other than 200 becomes the IOException message, which closes the
				// socket and rethrows through the handler below.
				throw new IOException(list.elementAt(0).toString());
		    }
		}
	 
	    } catch (InterruptedIOException iioe) {
	        
    } catch (IOException ioe) {
        closeSocket(imageSock);
        throw ioe;
    }
        // Reached after a timeout or when the stream ends before the header is complete; the
        // socket is closed and the method returns null.
        closeSocket(imageSock);
        return image;
}
    
    /**
     * Accepts two letters, or three two-letter groups joined by commas such as ab,cd,ef; it prints
     * a message for a wrong format and returns false without one for null or empty input.
     */
    private boolean isValidLocation() {
        if(null != location && !location.equals("")) {
            // With length 8 the commas must sit at indexes 2 and 5, and every other position must
            // be an upper- or lower-case letter; with length 2 both characters must be letters.
            if(location.length() == 2 || location.length() == 8) {
                for(int i=0;i< location.length();i++) {
                    switch(i) {
                        case 2:
                        case 5:
                            if(location.charAt(i) != ',') {
                                System.out.println("The IaOptionalParams.Key_Location is INVALID! Please check your code. Should be of this format: XY or XY,ZT,WR ");
                                return false;
                            }
                            break;
                        default:
                            if(!(Character.isLowerCase(location.charAt(i)) || Character.isUpperCase(location.charAt(i)))) {
                                System.out.println("The IaOptionalParams.Key_Location is INVALID! Please check your code. Should be of this format: XY or XY,ZT,WR");
                                return false;
                            }
                    }
                }
            } else {
                System.out.println("The IaOptionalParams.Key_Location is INVALID! Please check your code. Should be of this format: XY or XY,ZT,WR");
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
   
	    /**
	     * Only the eleven listed keys are looked up, and each value is turned into text with
	     * toString; any other key, a missing entry or a null table gives "".
	     */
	    protected String getParam(String key) {
		if (null != params && null != key) {
		    if (key.equals("Key_Age") && params.containsKey("Key_Age")) {
			return params.get("Key_Age").toString();
	}
	    if (key.equals("Key_Distribution_Id") && params.containsKey("Key_Distribution_Id")) {
			return params.get("Key_Distribution_Id").toString();
	}
	    if (key.equals("Key_Gender") && params.containsKey("Key_Gender")) {
			return params.get("Key_Gender").toString();
	}
	    if (key.equals("Key_Gps_Location")
		    		    	    && params.containsKey("Key_Gps_Location")) {
			return params.get("Key_Gps_Location").toString();
    }
	    if (key.equals("Key_Location") && params.containsKey("Key_Location")) {
			return params.get("Key_Location").toString();
	}
	    if (key.equals("Key_Keywords") && params.containsKey("Key_Keywords")) {
			return params.get("Key_Keywords").toString();
	}
	  
	    if (key.equals("Key_TestMode") && params.containsKey("Key_TestMode")) {
			return params.get("Key_TestMode").toString();
	}
	    if (key.equals("Key_Unique_Id_Sha1") && params.containsKey("Key_Unique_Id_Sha1")) {
			return params.get("Key_Unique_Id_Sha1").toString();
	}
	    if (key.equals("Key_Unique_Id_Md5") && params.containsKey("Key_Unique_Id_Md5")) {
			return params.get("Key_Unique_Id_Md5").toString();
	}
        if (key.equals("Key_interstitial_GO_btn") && params.containsKey("Key_interstitial_GO_btn")) {
			return params.get("Key_interstitial_GO_btn").toString();
	}
        if (key.equals("Key_interstitial_SKIP_btn") && params.containsKey("Key_interstitial_SKIP_btn")) {
			return params.get("Key_interstitial_SKIP_btn").toString();
	}
    }
	    return "";
}
	  
	    /**
	     * Returns true only when every character is an upper- or lower-case letter, so digits make
	     * it false and an empty string gives true; callers check the length themselves.
	     */
	    protected static boolean isAlphanumeric(String str) {   
        if(str == null) {
            return false;
        }
        int n=str.length();  
        for (int i = 0; i < n; i++) {   
            if (!Character.isUpperCase(str.charAt(i)) && !Character.isLowerCase(str.charAt(i))) {
                return false;  
            }
        }  
        return true;  
	}
	 
	    /**
	     * Needs more than two characters and a comma, and the text on both sides of the first
	     * comma must parse as a float; for example 53.5,-2.2 passes, while 53.5 alone or 1,2,3
	     * fails.
	     */
	    protected static boolean isValidGpsLocation(String gpsLocation) {
        if(null != gpsLocation && gpsLocation.length() > 2) {
            int commaIndex = gpsLocation.indexOf(',');
            if(commaIndex == -1) {
                return false;
            }
            String latitude = gpsLocation.substring(0,commaIndex);
            String longitude = gpsLocation.substring(commaIndex + 1,gpsLocation.length());
            try {
                Float.parseFloat(latitude);
                Float.parseFloat(longitude);
                return true;
    } catch (Exception e) {
                return false;
        }
    }
        return false;
}	
}
