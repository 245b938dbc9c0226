/*
 * Lets the user draw a shape and uploads it to a server in one of two modes, held in the action
 * field. In "query" mode the drawing is masked with a freshly generated random bitmap, both images
 * are posted, and the returned image is shown in a dialog. In "save" mode every drawing file in a
 * folder on external storage is processed into rotations and posted one file at a time. Uploads
 * run in AsyncUploadBitmaps off the UI thread: sendImages builds a multipart POST, and
 * handleResponse either shows the response image or returns text for onPostExecute. progressDialog
 * and alertDialog are shared by these paths, so each path that opens a dialog relies on a later
 * step to close it.
 */
package com.quanetec.secureshaperecognition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class MainActivity extends Activity {

	/**
	 * Set to this activity in onCreate and handed to every dialog and message this class shows,
	 * including from the worker's callbacks.
	 */
	private Context context;
	/**
	 * Starts from the default_pin resource and is replaced by setPin; Query refuses to start while
	 * it is empty.
	 */
	private String pin;
	/**
	 * Only added to the request URL for query uploads, and only when true.
	 */
	private boolean playAnimation = true;
	
	/**
	 * Either "query" or "save"; each AsyncUploadBitmaps copies it when it is constructed, so it
	 * must be set before the task is created.
	 */
	private String action;	
	/**
	 * Opened by doQuery and dismissed by doQuery's catch, by handleResponse once an image arrives,
	 * or by onPostExecute when a query returns error text.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Keeps the last message dialog so showMessage can close it before opening another, leaving at
	 * most one message on screen.
	 */
	private AlertDialog alertDialog;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up full screen view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.activity_main);
		context = this;
		
		action = "query";
		pin = getResources().getString(R.string.default_pin);
	}
	

	/**
	 * Called from OptionsDialog.Ok; also shows the new PIN in the main screen's mainPinView.
	 */
	public void setPin(String newPin){
		pin = newPin;
		TextView textView = (TextView) findViewById(R.id.mainPinView);
		textView.setText(pin);
	}
	
	public void setPlayAnimation(boolean newPlayAnimation){
		playAnimation = newPlayAnimation;
	}
	
	public void Options(View view){
		showOptionsDialog(context);
	}
	
	public void Clear(View view){
		DrawView drawView = (DrawView) findViewById(R.id.drawView);
		drawView.clear();
	}
	
	/**
	 * Checks run in order: network first, then PIN; only when both pass does the confirmation
	 * dialog appear.
	 */
	public void Query(View view){
		action = "query";
		
		if(checkNetworkConnection() == false){
			showMessage(context,"The internet connection is not active.");
		}else if(pin.isEmpty()){
			showMessage(context, "Please input your PIN first.");
		}else{
			showConfirmationDialog(context);
		}
	}
	
	
	/* Query method */
	public void doQuery(){		
		// Shown before any work, so every exit, either the catch below or the worker's result
		// handling, must dismiss it.
		progressDialog = ProgressDialog.show(context, "", "Processing...");
		
		try{
			// Capture image.
			DrawView drawView = (DrawView) findViewById(R.id.drawView);
			Bitmap qBitmap = drawView.getBitmap();

			// Generate random image.
			Bitmap rBitmap = BitmapUtils.getInstance(getResources()).generateRandomBitmap(getResources().getInteger(R.integer.encrypted_image_width), getResources().getInteger(R.integer.encrypted_image_height));

			// Encrypt image.
			Bitmap eBitmap = BitmapUtils.getInstance(getResources()).encryptBitmap(qBitmap, rBitmap);
		
			// Upload bitmaps.
			AsyncUploadBitmaps taskWorker = new AsyncUploadBitmaps();
			// Order matters: the encrypted image goes at index 0 and the random image at index 1,
			// and serializeBitmaps receives them in that order.
			Bitmap[] bitmaps = new Bitmap[2];
			bitmaps[0] = eBitmap;
			bitmaps[1] = rBitmap;
			// Returns at once; the outcome arrives later through handleResponse or onPostExecute.
			taskWorker.execute(bitmaps);
		}catch(Exception e){
			// Only failures before the task starts land here; upload errors come back as the
			// task's result string.
			progressDialog.dismiss();
			showMessage(context, e.getMessage());
		}
	}	

	
	// Initialize the Database portion
	public void populateDb(Context context){
		// Set before the task is constructed so the task copies "save" rather than the previous
		// action.
		action = "save";
		if(checkNetworkConnection() == false){
			showMessage(context,"The internet connection is not active.");
		}else{
			try{
				// Get list of drawing files.
				File folder = new File("/sdcard/sec_sh_rec");
				// listFiles returns null when the folder is missing or unreadable, which is turned
				// into a message here; the background task lists the folder again itself.
				File[] listOfFiles = folder.listFiles();
				if(listOfFiles == null){
					throw new IOException("Can't read the drawings folder " + folder.getPath() + ".");
				}
				
				AsyncUploadBitmaps taskWorker = new AsyncUploadBitmaps();
				// An empty array is enough because in save mode doInBackground ignores its
				// arguments and reads the folder.
				Bitmap[] bitmaps = new Bitmap[0];
				taskWorker.execute(bitmaps);
				// Shown immediately; when the task finishes, its summary replaces this message
				// because showMessage closes the current dialog first.
				showMessage(context,"Uploading "+String.valueOf(listOfFiles.length)+" drawings...");
			}catch(Exception e){
				showMessage(context, e.getMessage());
			}
		}
	}
	
	
	/* Image processing worker. */
	private class AsyncUploadBitmaps extends AsyncTask<Bitmap, Void, String> {
		
		// The action this task was started for, kept when Query changes the activity's.
		private final String action = MainActivity.this.action;
		private final String postAttachmentName = "bitmap_stream";
    	private final String crlf = "\r\n";
    	private final String twoHyphens = "--";
    	/**
    	 * Must match the boundary in the Content-Type header set in sendImages, or the body cannot
    	 * be split into parts.
    	 */
    	private final String boundary =  "*****";
    
		@Override
	    protected String doInBackground(Bitmap... bitmaps) {
	    	String result  = "";
	    	
	    	// Each file's line is appended to result, so the final text lists every file's
	    	// outcome.
	    	if("save" == action){
	    		// Get list of drawing files.
				File folder = new File("/sdcard/sec_sh_rec");
				File[] listOfFiles = folder.listFiles();

				try{
					// Iterate through the drawing files.
					for(int i = 0; i < listOfFiles.length; i++){
						// The try around each file lets one unreadable or failing drawing be
						// reported while the loop goes on with the rest.
						try{
							// Read image file.
							String path = listOfFiles[i].getCanonicalPath();
							Bitmap orgBitmap = BitmapFactory.decodeFile(path);
							
							// Strengthen the shape.
							Bitmap procBitmap = BitmapUtils.getInstance(getResources()).strengthenShape(orgBitmap, 3);
							
							// Crop and scale the image.
							procBitmap = BitmapUtils.getInstance(getResources()).cropAndScale(procBitmap);
							
							// Generate various rotations of the image.
							Bitmap[] rotations = BitmapUtils.getInstance(getResources()).getBitmapRotations(procBitmap);
							
							// Send the image for processing to the server.
							String resp = sendImages(rotations);
							
							// Result diagnostics.
							result += listOfFiles[i].getName() + ": " + resp;
						}catch(Exception e){
							result += "File " + listOfFiles[i].getName() + " error: " + e.getMessage();
						}
					}
				}catch(Exception e){
					// Catches failures outside the per-file handling and appends their message to
					// the collected text.
					result += e.getMessage();
				}
	    		
				// The count is the number of files in the folder, failures included: 5 files with
				// one decode error still report "Uploaded 5 drawings." followed by four responses
				// and one error line.
				result = "Uploaded " + String.valueOf(listOfFiles.length) + " drawings.\n" + result;
	        } else if("query" == action){
				try{
					// Here bitmaps are the encrypted and random images that doQuery passed to
					// execute.
					String resp = sendImages(bitmaps);
					// On success handleResponse returns "", so result stays empty and
					// onPostExecute shows nothing more.
					result += resp;
				}catch(Exception e){
					result += "Error: "+e.getMessage();
				}
	        }
			
			return result;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	// Save mode always shows its summary; it opened no progress dialog, so there is none
	    	// to dismiss.
	    	if("save" == action){
	    		showMessage(context, result);
	        }else if(!result.isEmpty()){
	        	progressDialog.dismiss();
	        	showMessage(context, result);
	        }
	    }
	    
	    /**
	     * Builds the URL from the action, posts all given bitmaps serialized into a single
	     * multipart part, and passes the reply to handleResponse.
	     */
	    private String sendImages(Bitmap[] bitmaps) throws Exception {
	    	String result  = "";
	    	String urlString = getResources().getString(R.string.sever_url);
	    	
	    	// Add get parameters.
	    	urlString += "?action="+action;
	    	urlString += "&drawing_count=" + bitmaps.length;
	    	if("query" == action && playAnimation){
		    	urlString += "&play_animation=" + String.valueOf(playAnimation);	    		
	    	}
	    	
	    	// Create the URL Connection object.
	    	URL url = new URL(urlString);
    		HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
    		
    		// Configure the URL connection object.
    		httpUrlConnection.setUseCaches(false);
    		httpUrlConnection.setDoOutput(true);
    		// Both timeouts are in milliseconds, so 60 seconds each.
    		httpUrlConnection.setConnectTimeout(60000);
    		httpUrlConnection.setReadTimeout(60000);
    		httpUrlConnection.setRequestMethod("POST");
    		httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
    		httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
    		httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
 
    		// Send bitmaps.
    		DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());
    		// All bitmaps travel in one byte array under the single form field bitmap_stream.
    		byte[] byteArray = BitmapUtils.getInstance(getResources()).serializeBitmaps(bitmaps);
    		sendByteStream(request, byteArray, postAttachmentName);
    		request.flush();
    		// The request body is closed before the response is read; getContentLength and
    		// getInputStream then wait for the server's reply.
    		request.close();
 
    		// Process server response.
    		int responseLength = httpUrlConnection.getContentLength();
    		InputStream responseStream = new BufferedInputStream(httpUrlConnection.getInputStream());
    		result += handleResponse(responseStream, responseLength);
    		responseStream.close();

    		httpUrlConnection.disconnect();
    		
    		// Free any resources the system allocated for this TCP connection.
    		if(httpUrlConnection != null) {
    			httpUrlConnection.disconnect();
    		}
    		
    		return result;
	    }
	    
	    // Method which writes the buffer of a file to Post Stream
	    private void sendByteStream(DataOutputStream request, byte[] byteArray, String streamName) throws IOException{

    		// Upload POST Data
    		request.writeBytes(this.twoHyphens + this.boundary + this.crlf);
    		request.writeBytes("Content-Disposition: form-data; name=\"" + streamName + "\";filename=\"" + GetUnixTime() + ".bin\"" + this.crlf);
    		request.writeBytes(this.crlf);
 
    		request.write(byteArray);
        
    		request.writeBytes(this.crlf);
    		request.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.crlf);
	    }
	    
	    // Method which generates Current Unix Time
	    private String GetUnixTime(){
	        Calendar c = Calendar.getInstance();
	        // Milliseconds divided by 1000 give whole seconds since the epoch, cast to int for the
	        // file name.
	        int unixTime = (int) (c.getTimeInMillis()/1000);
	        return String.valueOf(unixTime);
	    }
	    
	    // Method which reads the server response
	    private String handleResponse(InputStream is, int contentLength) throws Exception {
	    	if("query" == action){
	    		// Check for sending the content length header.
	    		if(-1 == contentLength){
		            throw new Exception("The HTTP Response must send the content length header.");
	    		}else if(contentLength == 0){
		        	throw new Exception("Input query drawing was not received by the server.");
	    		}
            	
	            // Allocate a byte array for the response.
	            byte[] byteArray = new byte[contentLength];
	            ByteArrayOutputStream bos = new ByteArrayOutputStream();

	            // Read the response from input stream.
	            int nRead = 0;
	            int totalReceivedBytes = 0;
	            // The read buffer size comes from the response_buffer_length resource; reading
	            // continues to end of stream regardless of the declared length.
	            byte data[] = new byte[getResources().getInteger(R.integer.response_buffer_length)];
	 
	            // Write the read buffer into the response byte array.
	            while ((nRead = is.read(data)) != -1) {
	                bos.write(data, 0, nRead); 
	                totalReceivedBytes += nRead;
	            }
	 
	            // Set the response data.
	            byteArray = bos.toByteArray();
	                        
            	// Check for input errors.
	            if(totalReceivedBytes == 0){
	            	throw new Exception("Error reading the server response.");
	            }else if(contentLength != totalReceivedBytes){
	    			throw new Exception("Failed to read the entire server response.");
	            }
	            
	            // Post the decrypted result image.
	    		progressDialog.dismiss();
				showResponseImageDialog(context, byteArray);
				
				// Returning "" tells onPostExecute that the image has already been shown.
				return "";
	    	}else if("save" == action){
	        	// Get the server response.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	 
	            while ((line = reader.readLine()) != null) {
	                sb.append(line).append("\n");
	            }
	            reader.close();
	 
	            // Return server response.
	            return sb.toString();
	    	}else{
	    		// Any other action yields an empty string.
	    		return "";
	    	}
	    }
	}
	
	
	
	/* Dialog management methods. */
	private Boolean checkNetworkConnection() {
	    ConnectivityManager connMgr = (ConnectivityManager) 
	        getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    // True only when there is an active network and it reports being connected.
	    return (networkInfo != null && networkInfo.isConnected()) ? true : false;
	}

	
	/**
	 * Closes any message still showing, then opens a non-cancelable one that only its OK button
	 * dismisses.
	 */
	public void showMessage(Context context, String message){
		if(alertDialog != null && alertDialog.isShowing()){
			alertDialog.dismiss();
		}
		
	    AlertDialog.Builder builder;
	    builder = new AlertDialog.Builder(context);
	    
	    builder.setMessage(message);
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
	    });
	    builder.setCancelable(false);
	    
	    alertDialog = builder.create();
	    alertDialog.show();
	}
	
	
	/**
	 * The reply bytes are turned into one bitmap, which ResponseDialog keeps hidden until its
	 * button is pressed.
	 */
	public void showResponseImageDialog(Context context, byte[] responseBuffer){
    	ResponseDialog d = new ResponseDialog(R.layout.dialog_response, getResources().getString(R.string.title_query_response), BitmapUtils.getInstance(getResources()).deserializeBitmap(responseBuffer));
	    d.show(getFragmentManager(), "dialog_response");	
	}
	
	public void showOptionsDialog(Context context){
		DrawView drawView = (DrawView) findViewById(R.id.drawView);
    	// The current brush size, PIN and animation flag become the dialog's initial values.
    	OptionsDialog d = new OptionsDialog(R.layout.dialog_options, getResources().getString(R.string.options), drawView.getBrushSize(), pin, playAnimation, context);
	    d.show(getFragmentManager(), "dialog_options");	
	}
	
	public void showConfirmationDialog(Context context){
        // This random bitmap is only for the confirmation dialog; doQuery generates its own key
        // image.
        Bitmap rBitmap = BitmapUtils.getInstance(getResources()).generateRandomBitmap(getResources().getInteger(R.integer.encrypted_image_width), getResources().getInteger(R.integer.encrypted_image_height));
        ConfirmationDialog d = new ConfirmationDialog(R.layout.dialog_confirmation, getResources().getString(R.string.confirmation_send), rBitmap, context);
	    d.show(getFragmentManager(), "dialog_confirmation");	
	}
	
}
