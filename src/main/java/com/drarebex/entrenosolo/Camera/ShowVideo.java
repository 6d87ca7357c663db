/*
 * Plays, full screen on a SurfaceView, the "video" URL of one entry in a JSON course list passed
 * as the "courses" string extra. Media_Controller_Video drives playback through the
 * MediaPlayerControl methods. The setup chain runs in order: onCreate sets the data source,
 * surfaceCreated attaches the display and prepares once, and onPrepared attaches the controller
 * and starts the player. When playback completes with IsFinishVideo still set, the entry's
 * question data goes to AnswerQuestion and this activity finishes. Lifecycle callbacks and the
 * controller's start and pause all toggle IsFinishVideo. A static helper also extracts a preview
 * frame from a video path.
 */
package com.drarebex.entrenosolo.Camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.drarebex.entrenosolo.CompanyUsers.AnswerQuestion;
import com.drarebex.entrenosolo.Extras.Media_Controller_Video;
import com.drarebex.entrenosolo.Extras.ToastCustom;
import com.drarebex.entrenosolo.R;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;

public class ShowVideo extends Activity implements SurfaceHolder.Callback,MediaPlayer.OnPreparedListener, Media_Controller_Video.MediaPlayerControl
{
    private String video_url;

    /**
     * The request code that onActivityResult reacts to.
     */
    private static int VIDEO_CODE = 1000;

    /**
     * StartVideo only starts the player while this is true.
     */
    private Boolean esPrimeraVes      = true;
    /**
     * Makes prepareAsync run only for the first surface. Any later surface just gets setDisplay,
     * because preparing a player that is already prepared throws IllegalStateException.
     */
    private Boolean esPrimeraVesSurface = true;

    private JSONArray courses;

    /**
     * Set when the list holds more than one entry, and passed on to AnswerQuestion.
     */
    private Boolean HaveMoreVideos = false;

    private SurfaceView video_presentacion;

    private MediaPlayer player                          = null;
    private Media_Controller_Video media_controller_video = null;

    /**
     * Index into courses of the entry being played and of the entry whose question is sent.
     */
    private Integer position_video = 0;

    private Boolean IsFirstTime    = true;

    /**
     * Gate for onCompletion. pause(), onPause and onStop clear it; start() sets it again, and
     * onRestart about one second later.
     */
    private Boolean IsFinishVideo  = true;

      @Override
      public void onCreate(Bundle savedInstanceState)
      {
          super.onCreate(savedInstanceState);

          getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);

          setContentView(R.layout.show_video);

          Bundle extras = getIntent().getExtras();

          // Cleared before anything else, so the !IsFirstTime check in onRestart is always
          // satisfied.
          IsFirstTime = false;

          if( extras != null )
          {
              try
              {
                  // A missing or malformed extra is only logged, leaving courses and video_url
                  // null.
                  courses = new JSONArray( extras.getString("courses") );

                  if( courses.length() > 0 )
                  {
                      video_url = courses.getJSONObject(position_video).getString("video");

                      if(courses.length()>1)
                      {
                          HaveMoreVideos = true;
                      }
                  }
              }
              catch (Exception e)
              {
                  e.printStackTrace();
              }
          }

          video_presentacion = (SurfaceView) findViewById(R.id.video_presentacion);

         SurfaceHolder videoHolder = video_presentacion.getHolder();
         videoHolder.addCallback(this);

         player = new MediaPlayer();
         media_controller_video = new Media_Controller_Video(this);

         try
         {
             player.setAudioStreamType( AudioManager.STREAM_MUSIC );
             // Setting the source puts the player in the state prepareAsync needs later in
             // surfaceCreated. Any failure here is only logged and setup goes on.
             player.setDataSource(this, Uri.parse(video_url));
             player.setOnPreparedListener(this);
         }
         catch (IllegalArgumentException e)
         {
             e.printStackTrace();
         }
         catch (SecurityException e)
         {
             e.printStackTrace();
         }
         catch (IllegalStateException e)
         {
             e.printStackTrace();
         }
         catch (IOException e)
         {
             e.printStackTrace();
         }
         catch (Exception e)
         {
             e.printStackTrace();
         }

         // The completion listener is registered before the surface exists, so it is in place
         // before playback can begin.
         InitPlayer();
     }

       @Override
       protected void onStop()
       {
           Log.e("Stop","Stop");

           // Cleared so that a completion reported while the activity is hidden does not open the
           // question screen.
           IsFinishVideo = false;

           super.onStop();
       }

         @Override
         protected void onPause()
         {
             Log.e("Onpuase","ON PAUSE");

             // A player that is still preparing cannot be paused; onPrepared starts it.
             if(player.isPlaying())
             {
                 player.pause();
             }

             IsFinishVideo = false;

             super.onPause();
         }

       @Override
       protected void onDestroy()
       {
           super.onDestroy();

           if(player.isPlaying())
           {
               player.stop();
           }

           // After release, the player must not be used again.
           player.release();
       }

       private void InitPlayer()
       {
           player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
           {
               @Override
               public void onCompletion(MediaPlayer mediaPlayer)
               {
                   // Moves on to the question only if playback has not been interrupted since the
                   // last start or restart.
                   if(!mediaPlayer.isPlaying() && IsFinishVideo)
                   {
                       // Only reached when the flag is still set, as explained in the comment
                       // above.
                       GoToAnswer();
                   }
                   else
                   {
                       Log.e("entro" , String.valueOf(IsFinishVideo) );
                       Log.e("entro" , String.valueOf(mediaPlayer.isPlaying()) );
                   }
               }
           });
       }

       private void GoToAnswer()
       {
           Intent i = new Intent(ShowVideo.this, AnswerQuestion.class);

           try
           {
               // The whole entry is sent, and question, video id and options are also sent as
               // separate extras.
               i.putExtra("company_course", courses.getJSONObject(position_video).toString() );
               i.putExtra( "HaveMoreVideos" , HaveMoreVideos );
               // The index goes under the key "postion_video", so the receiving screen must read
               // that exact key.
               i.putExtra( "postion_video" , position_video );
               i.putExtra("question", courses.getJSONObject(position_video).getString("question") );
               i.putExtra("company_course_video_id", courses.getJSONObject(position_video).getString("company_course_video_id") );
               // If any key is missing, the extras after it are skipped, but AnswerQuestion still
               // starts and this activity still finishes.
               i.putExtra("question_options" , courses.getJSONObject(position_video).getJSONArray("question_options").toString() );
           }
           catch (Exception e)
           {
               e.printStackTrace();
           }

           startActivity(i);

           // Finishing here keeps this screen from being returned to after the question.
           finish();
       }

       @Override
       public void onBackPressed()
       {
           // Back navigation is disabled while the video is shown
       }

       private void StartVideo()
       {
           try
           {
               if( esPrimeraVes )
               {
                   player.start();
               }
           }
           catch (Exception e)
           {
               e.printStackTrace();
           }
           catch (Throwable throwable)
           {
               throwable.printStackTrace();
           }
       }

       @Override
       public void surfaceCreated(SurfaceHolder surfaceHolder )
       {
           try
           {
               // The display is reattached each time a surface is created, for example when the
               // activity returns to the foreground.
               player.setDisplay(surfaceHolder);

               if( esPrimeraVesSurface  && surfaceHolder != null )
               {
                   esPrimeraVesSurface = false;
                   player.prepareAsync();
               }

               // The controller is shown on every surface creation, even before onPrepared has set
               // its player and anchor.
               media_controller_video.show();
            }
           catch (Exception e)
           {
               e.printStackTrace();
           }
       }

       @Override
       public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2)
       {
           Log.e("Suface","surfaceChanged");
       }

       @Override
       public void surfaceDestroyed(SurfaceHolder surfaceHolder)
       {
       }

       /**
        * Returns the frame nearest 10000 microseconds (0.01 s) into the video at videoPath. Any
        * failure is rethrown as a Throwable with the original message appended, and the retriever
        * is released on both paths.
        */
       public static Bitmap GenerarPreviewVideo(String videoPath) throws Throwable
       {
           Bitmap bitmap = null;
           MediaMetadataRetriever mediaMetadataRetriever = null;

           try
           {
               mediaMetadataRetriever = new MediaMetadataRetriever();

               // On API 14 and above, the overload that takes a header map is used, here with an
               // empty map.
               if (Build.VERSION.SDK_INT >= 14)
               {
                   mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
               }
               else
               {
                   mediaMetadataRetriever.setDataSource(videoPath);
               }

               bitmap = mediaMetadataRetriever.getFrameAtTime(10000);
           }
           catch(Exception exception)
           {
               exception.printStackTrace();
               throw new Throwable("Exception in GenerarPreviewVideo(String videoPath)" + exception.getMessage());
           }
           finally
           {
               if(mediaMetadataRetriever != null){mediaMetadataRetriever.release();}
           }

           return bitmap;
       }

      @Override
      public void onPrepared(MediaPlayer mediaPlayer)
      {
           // The controller gets this activity as its MediaPlayerControl, so its buttons call
           // start, pause, seekTo and the other methods below.
           media_controller_video.setMediaPlayer( this );
           media_controller_video.setAnchorView((LinearLayout)findViewById(R.id.parent_video));

           media_controller_video.show();

           StartVideo();
      }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if( player == null || media_controller_video == null)
        {
            return;
        }

        // A one-shot delay. With 1000 ms in total and a 3000 ms interval no tick fires, so
        // onFinish sets IsFinishVideo back to true about a second after the restart.
        new CountDownTimer(1000 , 3000)
        {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish()
            {
                IsFinishVideo = true;
            }
        }.start();

        // Resumes a player paused by onPause. A pause made from the controller is also resumed
        // here.
        if( !player.isPlaying() && !IsFirstTime )
        {
            try
            {
                player.start();
            }
            catch (IllegalStateException e)
            {
                // Still preparing: onPrepared starts it.
                e.printStackTrace();
            }
        }
    }

    @Override
     public void start()
      {
          video_presentacion.setBackgroundColor( getResources().getColor(R.color.WHITE_00));
          player.start();

          // Re-arms completion handling after a manual resume.
          IsFinishVideo = true;
      }

      @Override
     public void pause()
     {
          player.pause();

          // A manual pause stops the coming completion from counting until start or onRestart sets
          // the flag again.
          IsFinishVideo = false;
     }

     @Override
    public int getDuration()
     {
          return player.getDuration();
     }

    @Override
    public int getCurrentPosition()
     {
          return player.getCurrentPosition();
     }

    @Override
    public void seekTo(int i)
    {
         player.seekTo(i);
    }

    @Override
    public boolean isPlaying()
    {
         return player.isPlaying();
    }

    @Override
    public int getBufferPercentage()
    {
         // Always reports 0% buffered.
         return 0;
    }

    @Override
    public boolean canPause()
    {
         return true;
    }

    @Override
    public boolean canSeekBackward()
    {
         return true;
    }

    @Override
    public boolean canSeekForward()
    {
         return true;
    }

    @Override
    public boolean isFullScreen()
    {
         return false;
    }

    @Override
    public void toggleFullScreen()
    {

    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == VIDEO_CODE && data != null)
        {
            // Reads the index returned under "position_video". It is shown in a toast and used by
            // the next GoToAnswer call.
            position_video = data.getExtras().getInt("position_video");

            ToastCustom.CreateErrorToast(ShowVideo.this , position_video.toString());
        }
    }
}
