package com.fg.persoslite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

//Activity del modo taxi
public class TaxiModeActivity extends Activity {
	private static final String TAG = "MobSOS - TaxiModeActivity";
	/**
	 * Request code that links the camera result back in onActivityResult.
	 */
	private static final int TAKE_PICTURE = 1645;
	
	private ImageView imageView;
	private CountDownTimer timer;
	private EditText taxiModeDriversNameEditText;
	private EditText taxiModeLicensePlateEditText;

	private EditText timeEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.i(TAG, "onCreate");
		
		// Cargo el layout
		setContentView(R.layout.taxi_mode);
		
		// Imagen donde se muestra la foto tomada
		imageView = (ImageView) findViewById(R.id.imageButton2);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture, or one without extras, only shows the retry toast.
        if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK && data.getExtras() != null) {
    		
    		// Si viene el bitmap en los extras
    		if (data.getExtras().containsKey("data")) {
    			//show the image for the user to review
    			Bitmap photo = (Bitmap) data.getExtras().get("data");
    			// Only the "data" extra bitmap is saved to disk. The URI branch only displays the
    			// image, so taxiImageFilePath is left unchanged.
    			imageView.setImageBitmap(photo);
    			// lo grabo a disco
    			saveImageToDisk(photo);
    		} else {	// si no, uso la Uri de la imagen
    			//show the image for the user to review
    			Uri imageURI = data.getData();
    			imageView.setImageURI(imageURI);
    		}
    	} else {
    			//alert the user to try again
    			Toast.makeText(getBaseContext(), "Please capture again",
    					Toast.LENGTH_LONG).show();
    	}
    	// Desmuteo los beeps de la camara cuando vuelvo de tomarla
    	AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	// Runs for every result, including a cancelled one, to undo the mute set in takePicture().
    	aManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
    	Log.i(TAG, "Unmute");
    }
    
    private void saveImageToDisk(Bitmap photo) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG at the best quality, as the file's .jpg name says.
		photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] data = stream.toByteArray();
	
		File pictureFile = getOutputMediaFile(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        if (pictureFile == null){
            Log.d(TAG, "Error creating media file, check storage permissions: ");
            return;
        } else {
        	Log.i(TAG, "Media file aquired");
        	// The stream is closed whether the write succeeds or not.
        	try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                fos.write(data);
                Log.i(TAG, "File written: "+pictureFile.getAbsolutePath());
                
               //me guardo en preferencias la ruta de la foto p/ luego poder asociarla a un incidente
        	   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			   SharedPreferences.Editor editor = prefs.edit();
			   // The stored path is later cleared by StopActivity when the alarm is deactivated.
			   editor.putString("taxiImageFilePath", pictureFile.getAbsolutePath());	            
			   editor.commit();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "Error accessing file: " + e.getMessage());
            }  
        }
    }
	
	/* Utilizado directamente por el view (image button) cuando dispara takePicture() 
	 * @params view identificar el boton que disparo cuando se oprime
	 */
	public void takePicture(View view) {
		// Muteo los beeps de la camara
		AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The system stream stays muted until onActivityResult runs.
		aManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
		Log.i(TAG, "Mute");
    	
        // Tomo la imagen con la camara
    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	startActivityForResult(takePictureIntent, TAKE_PICTURE);
	}
	
	/**
	 *  Captura el evento del boton de disparo 
	 *  @param view  botón
	 */
	public void fire(View view) {
		timeEditText = (EditText) findViewById(R.id.timeEditText);
		taxiModeDriversNameEditText = (EditText) findViewById(R.id.taxiModeDriversName);
		taxiModeLicensePlateEditText = (EditText) findViewById(R.id.taxiModeLicensePlate);
		
	    // Obtengo el tiempo seleccionado
	    if (timeEditText.getText().toString().contentEquals("")) {
	    	Toast.makeText(getApplicationContext(), "Por favor ingrese tiempo", Toast.LENGTH_LONG).show();
		} else {
			// The empty case is handled above; a time that is not a whole number is asked again.
			int taxiTime;
			try {
				taxiTime = Integer.parseInt(timeEditText.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(getApplicationContext(), "Por favor ingrese tiempo", Toast.LENGTH_LONG).show();
				return;
			}
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = settings.edit();
			// The value is stored as an int number of time units for the taxi alarm.
			editor.putInt("taxiTimePref", taxiTime);
			// alarmFired stays true until StopActivity accepts the password.
			editor.putBoolean("alarmFired", true);	
			// Seteo el modo taxi
			editor.putBoolean("taxiMode", true);
			// Seteo la patente ingresada en los datos del taxi
			editor.putString("taxiModeLicensePlate", taxiModeLicensePlateEditText.getText().toString());
			// Idem con el nombre del chofer
			editor.putString("taxiModeDriversName", taxiModeDriversNameEditText.getText().toString());
			editor.commit();
			
		    // Lanzo un intent con Aviso de Alarma!!!!
		    Intent avisoDeDisparoAlarmServiceIntent = new Intent(getApplicationContext(), AvisoDeDisparoAlarmService.class);
		    // The alarm service runs independently of this activity, which finishes right after.
		    startService(avisoDeDisparoAlarmServiceIntent);
		    
		    // me voy al home automaticamente
		    Intent intent = new Intent(Intent.ACTION_MAIN);
		    intent.addCategory(Intent.CATEGORY_HOME);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);
		    
		    // destruyo esta activity
		    finish();
		}
	}
	
	/**
	 * Captura el evento del botón Cancelar 
	 * @param view el botón
	 */
	public void cancel(View view) {
		finish();		// destruyo esta activity
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		
	}	

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}

    /* Create a File for saving an image in /sdcard/Movies/PerSOS*/
	private static File getOutputMediaFile(int type){
        File mediaFile = null;
		// To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/Movies"
                + "/PerSOS");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            Log.i(TAG, "Directory doesn't exists. Will create one");
        	if (! mediaStorageDir.mkdirs()){
                Log.d(TAG, "failed to create directory");
                return mediaFile;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
        	mediaFile = new File(mediaStorageDir.getPath() + "/"
        			+ "IMG_" + timeStamp + ".jpg");
        }
        return mediaFile;
	}
	
}
