/*
 * Runs a native engine inside an Android activity. onCreate loads the engine through native_start
 * with the app's library path, its files directory, the language code and its own class. It then
 * inflates a GL view that forwards touches and frame callbacks to the native_* methods. The other
 * public methods cover resource lookup, sound effects, two looping music slots, a master volume
 * and closing the activity. Sound effects go through a SoundPool keyed by caller-chosen ints,
 * while music goes through a two-slot MediaPlayer array that follows pause, resume and destroy.
 */
package com.dalsavel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.bh.alignment.android.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DalsavelActivity extends Activity 
{
	private static final String TAG = "DalsavelActivity";

    /**
     * The library is loaded when the class initializes, before any native_* method is called;
     * without it the first native call throws UnsatisfiedLinkError.
     */
    static 
    {
        System.loadLibrary("dalsavel"); 
    }

	/**
	 * Every audio* method indexes this array directly, so the slot index must be 0 or 1. A null
	 * slot means no prepared player.
	 */
	private MediaPlayer players[] = new MediaPlayer[2];
    /**
     * Applied to each music player when it is prepared and again by setVolume; sound effects
     * ignore it and follow the system music stream level instead.
     */
    private float masterVolume = 1.0f; 
    private DalsavelView dalsavelView;

    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

        initFullScreen();

        // The path is built from the parent of the files directory, so "<app dir>/files" gives
        // "<app dir>/lib/libdata.so". A missing file only shows a toast, and the same path is
        // still passed to native_start.
        String packagePath = getFilesDir().getParent() + File.separator + "lib/libdata.so";
        File dataFile = new File(packagePath);

        if(!dataFile.exists())
            Toast.makeText(this, "Failed to find libdata.so !!", Toast.LENGTH_LONG).show();

        String externalStoragePath = getFilesDir().getAbsolutePath();

        // Allows up to 8 sounds playing at once on the music stream.
        soundPool = new SoundPool (8, AudioManager.STREAM_MUSIC, 0);
        soundPoolArray = new SparseIntArray();
        rawSoundMapper = new HashMap<String,Integer>();

        // resource Name and ID are linked in a Map
        Field[] fields=R.raw.class.getDeclaredFields();
        // Maps every static field of R.raw from its name to its id, for example "fail" to its raw
        // id; loadSound looks names up here instead of calling getIdentifier.
        for(Field field : fields)
        {
            try {
                rawSoundMapper.put(field.getName(),field.getInt(null)); 
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // A native start failure is kept rather than thrown, so the layout can still be inflated
        // and the error shown in a dialog afterwards.
        Exception startError = null;
        try {
            native_start(packagePath, externalStoragePath, Locale.getDefault().getLanguage(), this.getClass());
        } catch (Exception e) {
            startError = e;
        }
        setContentView(R.layout.main);


        // finding a DalsavelView
        dalsavelView = findViewById(R.id.dalsavel_view);
        // Touch and GL callbacks in DalsavelView call back through this activity, so it is set right
        // after inflating.
        dalsavelView.setDalsavelActivity(this);

        // Let's now display an error if we had any crash inside native code...
        displayExceptionIfNeeded(startError);
    }

    /**
     * A null argument does nothing. Otherwise the dialog cannot be dismissed by back or by tapping
     * outside it, and pressing OK rethrows the exception wrapped in a RuntimeException on the UI
     * thread.
     */
    private void displayExceptionIfNeeded(final Exception e)
    {
        if(e != null)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("ERROR");
            alert.setMessage( e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
            alert.setCancelable(false);
            alert.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    throw new RuntimeException(e);
                }
            });
            alert.show();
        }
    }

    // Build a raw resource Uri from a resource name
    private Uri getResourceUri(final String resourceName)
    {
        // Strips the extension, so "menu.ogg" becomes "menu"; a name without a dot is kept whole
        // because split returns it unchanged.
        String baseName = resourceName.split("\\.")[0];
        return Uri.parse("android.resource://" + getPackageName() + "/raw/" + baseName);
    }

    /**
     * Returns 0 when no raw resource has that name, and resourceExists relies on that.
     */
    private int resourceFromName(final String resourceName)
    {
        String baseName = resourceName;
        if(resourceName.contains("."))
            baseName = resourceName.split("\\.")[0];
        return getResources().getIdentifier(baseName, "raw", getPackageName());
    }

    public boolean resourceExists(String resourceName)
    {
        Log.i(TAG, "Exists " + resourceName + " ? ");
        Log.i(TAG, " => Check for " + resourceFromName(resourceName));
        return resourceFromName(resourceName) != 0;
    }

    public static String stringOfInputStream(InputStream is)
    {
        return stringOfInputStream(is, null);
    }

    /**
     * A null encoding uses the platform default charset, and an unsupported one returns "" without
     * reading. Each line gets '\n' appended, so "a\r\nb" becomes "a\nb\n". A read error keeps what
     * was gathered so far. Closing the reader also closes the stream.
     */
    public static String stringOfInputStream(InputStream is, String encoding)
    {
        BufferedReader br = null;
        if( encoding != null)
        {
            try {
                br = new BufferedReader(new InputStreamReader(is, encoding));
            } catch (UnsupportedEncodingException e) 
            {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                return "";
            }
            
        }
        else
        {
            br = new BufferedReader(new InputStreamReader(is));
        }
 
        StringBuffer sb = new StringBuffer();
 
        String line;
        try {
        	while ((line = br.readLine()) != null) {
        		sb.append(line).append('\n');
        	}
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
 
        return sb.toString();
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. On an IOException it returns
     * the bytes read so far, and an empty stream gives a zero-length array. The stream is always
     * closed.
     */
    public static byte[] bytesFrom(InputStream is)
    {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		try {
			while ((count = is.read(buffer)) != -1) {
			  baos.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

        return baos.toByteArray();
    }

    /**
     * Returns raw bytes, not decoded text. An unknown name gives id 0, which openRawResource
     * rejects with a NotFoundException.
     */
    public byte[] resourceDumpString(String resourceName)
    {
        Log.i(TAG, "Dump resource " + resourceName);
        int resourceID = resourceFromName(resourceName);
        InputStream is = getResources().openRawResource(resourceID);
        return DalsavelActivity.bytesFrom(is); 
    }

    public native <T> void native_start(String libPath, String externalStorage, String locale, Class<T> activityClass);
    public native void native_back_changed(boolean pressed);
    public native void native_notify_purchase(String productIdentifier);
    public native void native_update_touch(int pointerID, int action, int x, int y);
    public native void native_gl_render();
    public native void native_gl_resize(int w, int h);

    /**
     * This must run before setContentView, because requestWindowFeature throws once content is
     * set; onCreate calls it first.
     */
    private void initFullScreen() 
    {
        // No more window ACTION BAR on android >= 3.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
            requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // sounds

    private SoundPool soundPool;
    private SparseIntArray soundPoolArray;
    private Map<String,Integer> rawSoundMapper;

    public void loadSound(int soundInt, String resourceName) 
    {
        // Strips the extension, so "bravo.wav" becomes "bravo", then maps the name through
        // rawSoundMapper. SoundPool.load is asynchronous, so a sound played right after loading
        // may stay silent. Reusing a soundInt points the key at the new sound.
        String baseName = resourceName.split("\\.")[0]; 
        int resourceID = rawSoundMapper.get(baseName);
        int soundID = soundPool.load(this, resourceID, 1);
        soundPoolArray.put(soundInt, soundID);
    }

    public void playSound(int soundInt) 
    {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The volume is the current music stream level over its maximum, so 5 of 15 gives about
        // 0.33 on both channels. An unknown soundInt reads as 0 from the SparseIntArray.
        float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC );

        float streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float streamVolume = streamVolumeCurrent / streamVolumeMax;

        soundPool.play(soundPoolArray.get(soundInt), streamVolume, streamVolume, 1, 0, 1.0f);
    }

    // music player

    private Uri resolvePath(String path)
    {
        Log.i(TAG, "Resolve path for " + path);
        // An absolute path is used as a Uri directly; anything else is treated as a raw resource
        // name.
        if( path.startsWith("/") )
        {
            return Uri.parse(path); 
        }
        else
        {
            return getResourceUri(path);
        }
    }

    public void audioPrepare(int i, String musicFileName)
    {
        // Releases any player already in the slot so it can be replaced. MediaPlayer.create
        // returns a prepared player that is not playing, so audioStart is still needed, and the
        // track loops until stopped.
        audioStop(i);

        players[i] = MediaPlayer.create(this, resolvePath(musicFileName));
        players[i].setVolume(masterVolume, masterVolume);
        players[i].setLooping(true);
    }

    public void audioStart(int i)
    {
        players[i].start();
    }

    public void audioStop(int i)
    {
        // Nulling the slot after release makes later pause, unpause or a second stop skip it.
        Log.i(TAG, "Stop " + i + " => " + players[i]);
        if(players[i] != null)
        {
            players[i].pause();
            players[i].stop();
            players[i].release();
        }
        players[i] = null;
    }

    public void audioPause(int i)
    {
        Log.i(TAG, "Pause " + i + " => " + players[i]);
        if(players[i] != null)
            players[i].pause();
    }

    public void audioUnpause(int i)
    {
        Log.i(TAG, "Unpause " + i + " => " + players[i]);
        if(players[i] != null)
            players[i].start();
    }

    /**
     * The value is stored so that players prepared later also pick it up.
     */
    public void setVolume(float volume)
    {
        masterVolume = volume;
        for(MediaPlayer player : players)
        {
            if(player != null)
            {
                Log.i(TAG, "Set player to volume " + masterVolume);
                player.setVolume(masterVolume, masterVolume);
            }
        }
    }

    public void finishActivity()
    {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
      // Back press and release are reported to the native side as true and false. Both are
      // consumed, so the default back action does not finish the activity; finishActivity does
      // that.
      if (keyCode == KeyEvent.KEYCODE_BACK) 
      {
          native_back_changed(true);    
          return true;
      } 
      else 
      {
          return super.onKeyDown(keyCode, event);
      }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
      if (keyCode == KeyEvent.KEYCODE_BACK) 
      {
          native_back_changed(false);
          return true;
      } 
      else 
      {
          return super.onKeyUp(keyCode, event);
      }
    }
    
    @Override
    protected void onResume() 
    {
        // Calls start on any non-null player, including one that was prepared but never started.
        audioUnpause(0);
        audioUnpause(1);
        super.onResume();
    }
    
    @Override
    protected void onPause() 
    {
        audioPause(0);
        audioPause(1);
        super.onPause();
    }
    
    @Override
    protected void onDestroy() 
    {
        // Releases both players and the sound pool so none outlives the activity.
        audioStop(0);
        audioStop(1);
        // The sound pool is released after both music slots are freed.
        soundPool.release();
        super.onDestroy();
    }
}
