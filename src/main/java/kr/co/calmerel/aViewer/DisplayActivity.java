/*
 * Runs one viewing session against a DVR chosen in the launching screen: it streams live or
 * recorded video over HTTP, draws the channels in a grid on an OpenGL surface and sends control
 * requests back to the DVR. onCreate builds the views, reads the DVR record from the intent and
 * calls startLive, which builds a query and passes it to connect. connect opens a single
 * HttpConnect, whose messages reach httpHandler on the main thread as frames, audio, clock times,
 * errors, speed changes and the channel count. The channel count picks the grid through
 * setChannelLayout, which rebuilds the overlay views, gives the renderer a rectangle per channel
 * and tells the DVR which channels to send. Playback, PTZ, relay, mic and capture controls all
 * send one-off CGI requests on background threads, and closeLive ends the session on back, pause,
 * stop or a connection error.
 */
package kr.co.calmerel.aViewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cgi.CgiRequest;
import cgi.CgiRequest.Action;
import cgi.CgiRequest.AutoStream;
import cgi.CgiRequest.Codec;
import cgi.CgiRequest.Live;
import cgi.CgiRequest.Mode;
import cgi.CgiRequest.PbControl;
import cgi.CgiRequest.Playback;
import cgi.CgiRequest.Ptzf;
import cgi.CgiRequest.RelayPort;
import cgi.CgiRequest.Security;
import cgi.CgiRequest.StreamChannel;
import cgi.CgiRequest.StreamStop;
import cgi.CgiRequest.User;
import cgi.CgiResponse;

import com.winguard.viewer.R;

import common.CgiRequestBuilder;
import common.CgiRequestThread;
import common.DvrListStore;
import common.ProtoBufDVRInfo;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import viewer.BaseActivity;
import viewer.DisplayDialog;
import viewer.DisplayInfo;
import viewer.DvrSettingsLoader;
import viewer.GLDisplayView;
import viewer.GLRenderer;
import viewer.HttpConnect;
import viewer.Mic;
import viewer.MessageDialog;
import viewer.PlayAudio;
import viewer.PrefsHelper;
import viewer.ProtoBufSettings;
import viewer.SearchDialog;
import viewer.SettingsDialog;
import viewer.statusView;

/**
 * Holds at most one HttpConnect and one PlayAudio at a time: connect replaces both after
 * disconnectAll has torn down the old pair, and every sender that needs the stream id returns
 * early or reads a null connection when none is open.
 */
public class DisplayActivity extends BaseActivity {
	/**
	 * Codes match the speed values the DVR reports in message 5 of httpHandler: 0 to 8 are forward
	 * speeds, 16 to 24 reverse, 32 stop, 33 and 34 slow forward, and 48 to 52 pause and step;
	 * updatePlaySpeed relies on the pause and step codes forming one unbroken range.
	 */
	enum PlaybackSpeed {
		kForward1(0), 
		kForward2(1), 
		kForward4(2),
		kForward8(3),
		kForward16(4),
		kForward32(5),
		kForward64(6),
		kForward128(7),
		kForward256(8),
		
		kReverse1(16),
		kReverse2(17),
		kReverse4(18),
		kReverse8(19),
		kReverse16(20),
		kReverse32(21),
		kReverse64(22),
		kReverse128(23),
		kReverse256(24),
		
		kStop(32),
		
		kForwardQuater(33),
		kForwardHalf(34),
		
		kPause(48),
		kPauseForward(49),
		kPauseReverse(50),		
		kStepForward(51),
		kStepReverse(52);
		
	    private final int value;
	    private PlaybackSpeed (int value) {
	        this.value = value;
	    }
	    /**
	     * Compared with msg.arg1 when a speed message arrives, so each constant's number must
	     * equal the code the DVR sends.
	     */
	    public int getValue() { 
	    	return value; 
	    }
	}
	
	/**
	 * Null while no session is open; set in connect and cleared in disconnectAll, so code that
	 * runs between those calls checks it before use.
	 */
	private HttpConnect connection = null;
	private ProtoBufDVRInfo.DVRInfo dvrInfo;
	/**
	 * Last DVR description received in message 6; the relay and settings dialogs load from it and
	 * may receive null if it has not arrived yet.
	 */
	private CgiResponse.DvrInfo dvrInfoResponse;
	/**
	 * Position of this DVR in the stored list, taken from the intent; -1 means applyDvrSettings
	 * does not write relay names back.
	 */
	private int selectedIndex = -1;
	/**
	 * True between startPlayback and the next startLive; it picks the disconnect button's meaning,
	 * the orientation layout of the speed label and how clock times are filtered.
	 */
	private boolean playbackMode = false;
	private boolean audioOn = true;
	private boolean osdOn = true;
	private ProtoBufSettings.AspectRatio aspectRatio = ProtoBufSettings.AspectRatio.ASPECT_RATIO_FULL;
	
	/**
	 * Menu modes accepted by setMenuMode; each shows one set of menu buttons and gives the
	 * disconnect button its label.
	 */
	private final int modeLive = 1;
	private final int modePlayback = 2;
	private final int modePtz = 3;
	
	/**
	 * Non-null only while a PTZ move is repeating; closeLive uses it to decide whether a stop must
	 * be sent first.
	 */
	private Timer ptzTimer = null;
	private PlayAudio audioPlayer = null;

	private Dialog currentDialog = null;
	private Dialog progressDialog = null;
	private RelayControlDialog relayDialog = null;
	private SearchDialog searchDialog = null;
	
	/**
	 * Channel whose audio PlayAudio plays; reset to 0 on each connect and set to the tapped
	 * channel when a double tap zooms into one cell.
	 */
	private int audioChannel = 0;
	private GLDisplayView displayView = null;
	private GLRenderer renderer = null;
		
    private Bitmap videoLossBitmap = null;
    
    /**
     * View ids of the OSD text for each of 16 channels, indexed by channel number; 0 marks a
     * channel that has no cell in the current layout.
     */
    private int[] titleIds;
    /**
     * View ids of the video-loss icon for each of 16 channels, kept in step with titleIds by
     * layoutChannels.
     */
    private int[] videoIds;
    /**
     * Last clock time shown; updateTimeDisplay compares new times against it so that only times
     * moving in the play direction replace the text.
     */
    private Calendar playbackTime;
    /**
     * Start time offered by the search dialog: five minutes before the screen opened, then the
     * start of the last playback request.
     */
    private Calendar searchTime;
    /**
     * Speed state as last confirmed by the DVR through message 5, or kStop after connect resets
     * it.
     */
    private PlaybackSpeed playState = PlaybackSpeed.kStop;
    
    private Toast toast = null;

	/**
	 * Model number handed to PlayAudio with every audio packet; set when the channel count
	 * arrives.
	 */
	private int streamModel;

	private GestureDetector gestureDetector = null;
	/**
	 * prevColumns, prevRows and prevFirstChannel hold the grid saved by a double tap, so a second
	 * double tap on the single cell can restore it.
	 */
	private int prevColumns;
	private int columns;
	private int prevRows;
	private int rows;
	private int prevFirstChannel;
	private int firstChannel;
	/**
	 * Main-thread handler that startPlayback posts its work to, so the stream restart runs on the
	 * UI thread whatever thread calls it.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Assumed to be 16 until the DVR reports its channel count; the swipe paging in moveBackward
	 * and moveForward wraps around this number.
	 */
	private int channelCount=16;
	private Mic mic = null;
	private statusView statusBar = null;

	/**
	 * True when the app's package name matches one fixed value, ignoring case; that build uses the
	 * text-labelled menu and its own button ids, so onCreate and setMenuMode branch on it.
	 */
	private boolean isTextMenuVariant() {
		if(getApplicationInfo().packageName.equalsIgnoreCase("kr.co.sview.viewer")) {
			return true;
		}
		
		return false;
	}	
	
	/**
	 * True for one fixed package name, ignoring case; hidePtzControls then keeps the capture
	 * buttons hidden even outside PTZ mode.
	 */
	private boolean isCaptureHidden() {
		if(getApplicationInfo().packageName.equalsIgnoreCase("com.thekids.viewer")) {
			return true;
		}
		
		return false;
	}	
	
	
    /**
     * Lets the two buttons beside pause choose their action: frame step in pause and step states,
     * slower or faster otherwise.
     */
    private boolean isStepOrPause() {
    	boolean result=false;
    	
    	switch(playState) {
    		case kStepForward:
    		case kPauseForward:
    		case kStepReverse:
    		case kPauseReverse:
    		case kPause: {
    			result = true;
    		} break;
    		
    		default: {
    			result=false;
    		} break;
    	}
    	
    	return result;
    }
	
	

    /**
     * Adds the fullscreen flag to the current window attributes, leaving the other flags as they
     * are.
     */
    private void enableFullscreen() {
    	WindowManager.LayoutParams lp = getWindow().getAttributes();        
    	lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;        
    	getWindow().setAttributes(lp);
    }
    
    /**
     * Clears only the fullscreen bit with a mask, leaving the other window flags set.
     */
    private void disableFullscreen() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);  
    }
	
	/**
	 * Shows a message dialog with the given title; the dim behind it is cleared so the video stays
	 * fully visible while it is open.
	 */
	private void showDialog(int titleResId, int spaceHeight) {
	    final Dialog dialog = new MessageDialog(this, titleResId);
	    
	    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    dialog.show();
	}

	/**
	 * Sends every touch on the video surface to the gesture detector, and in single-channel view
	 * also to the display view's own touch handling; returning true keeps the rest of each gesture
	 * coming to this listener.
	 */
	@SuppressLint({ "FloatMath", "ClickableViewAccessibility" })
	private void setupSurfaceTouch(final GLSurfaceView surfaceView) {
	    surfaceView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(columns==1 && rows==1) {
					displayView.onTouchEventfn(event);
					
					// The surface renders only on request, and a paused stream delivers no frames
					// to trigger one, so a touch in pause needs its own render to show its effect.
					if(playState==PlaybackSpeed.kPause) {
						displayView.requestRender();
					}
				}
				
				gestureDetector.onTouchEvent(event);
				
				return true;
			}
		});
	}
	
	/**
	 * Shows the wait icon for the current orientation before sending; updatePlaySpeed hides it
	 * when the DVR reports the resulting speed. The command carries this connection's client id so
	 * the DVR applies it to this stream, and nothing is sent without a live connection.
	 */
	private void sendPlaybackCmd(PbControl.Cmd cmd) {
		if(connection==null || connection.isAlive()==false) return;
		
		// Display wait icon
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.pb_speed_wait_landscape).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.pb_speed_wait).setVisibility(View.VISIBLE);
		}
		
		User.Builder user = User.newBuilder();
		user.setName(dvrInfo.getId());
		user.setPassword(dvrInfo.getPassword());
	
		PbControl.Builder pbControl = PbControl.newBuilder();
		pbControl.setStreamId(connection.getClientId());
		pbControl.setCmd(cmd);
		
		sendCgiRequest(CgiRequestBuilder.build(dvrInfo, Mode.MODE_PB_CONTROL, user.build(), pbControl.build()));
	}
	
	/**
	 * Builds a PTZ request for the channel shown in single view, at the speed saved in
	 * preferences. Commands with enum numbers 11 and 12 also carry the preset number; every other
	 * command sends only command, channel and speed. The PTZ timer thread calls this too, and it
	 * returns early once the connection is gone.
	 */
	private void sendPtzCmdWithPreset(Ptzf.Cmd cmd, int number) {
		if(connection==null || connection.isAlive()==false) return;
		
		User.Builder user = User.newBuilder();
		user.setName(dvrInfo.getId());
		user.setPassword(dvrInfo.getPassword());

		Ptzf.Builder ptzf = Ptzf.newBuilder();	
		ptzf.setChannel(firstChannel);
		ptzf.setSpeed(PrefsHelper.getPtzSpeed(this).getNumber());
		
		switch(cmd.getNumber()) {
			case 10: {
				ptzf.setCmd(cmd);
			} break;
		
			case 11:
			case 12: {
				ptzf.setCmd(cmd);
				ptzf.setPreset(number);
			} break;
			
			default: {
				ptzf.setCmd(cmd);
			} break;
		}
		
		sendCgiRequest(CgiRequestBuilder.build(dvrInfo, Mode.MODE_PTZF, user.build(), ptzf.build())); 
	}
	
	/**
	 * Each request runs on its own thread so network waits never block the UI; the reply is not
	 * read here.
	 */
	private void sendCgiRequest(final String command) {
		new CgiRequestThread(dvrInfo,command).start();
	}
	
	/**
	 * Starts a new session: a cancellable progress dialog appears, playback time, audio channel
	 * and speed are reset, the previous connection is torn down, and a new HttpConnect with a
	 * fresh PlayAudio is started. Cancelling the dialog goes through onBackPressed to closeLive. A
	 * bad URL or an IO failure is turned into error message 2 with code 255, so both paths end in
	 * the same error handling.
	 */
	private void connect(final String command, final CgiRequest.Mode mode) {
		progressDialog = ProgressDialog.show(this, "", getString(R.string.str_connecting), true, true, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				DisplayActivity.this.onBackPressed();
			}
		});
		
		playbackTime.clear();
		audioChannel = 0;
		playState = PlaybackSpeed.kStop;
		
		try {
			disconnectAll();
			
			// The DVR address and port come from the stored record, and the query string from the
			// caller is appended after the CGI path.
			String url = buildBaseUrl() + command;
			audioPlayer = new PlayAudio();
			connection = new HttpConnect(httpHandler, url, mode);
			connection.start();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// Code 255 is the value showError maps to the connection-failed text.
			httpHandler.obtainMessage(2, 255, 0).sendToTarget();
		} catch (IOException e) {
			e.printStackTrace();
			httpHandler.obtainMessage(2, 255, 0).sendToTarget();
		}
		
		return;
	}
	
	@SuppressLint("HandlerLeak")
	Handler httpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if(progressDialog!=null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			switch(msg.what) {
				// display frame
				case 0: {					
					// Frames that arrive after the connection has been closed are dropped rather
					// than drawn on a screen that is shutting down.
					if(msg.obj!=null && connection != null && connection.isAlive()) {
						DisplayInfo displayInfo = (DisplayInfo)msg.obj;
						updateDisplay(displayInfo);
					}
				} break;
				
				// audio data
				case 1: {
					if(msg.obj!=null && connection != null && connection.isAlive()) {
						if(audioPlayer!=null) {
							byte[] data = (byte[])msg.obj;
							// Empty packets are skipped, and turning audio off in settings mutes
							// playback by never passing data to the player.
							if(data.length>0 && audioOn) audioPlayer.setAudioData(streamModel, data, audioChannel);
						}
					}
				} break;
				
				// time display
				case 4: {
					if(msg.obj!=null && connection != null && connection.isAlive()) {
						Calendar cal = (Calendar)msg.obj;
												
						// While playback is stopped the clock is reset instead of shown, so the
						// first time after playback resumes is accepted by updateTimeDisplay.
						if(playbackMode==true && playState == PlaybackSpeed.kStop) {
							playbackTime.clear();
						} else {
							updateTimeDisplay(cal);
						}
					}
				} break;
				
				// dvr information
				case 6: {
					if(msg.obj!=null) {
						// Kept for the relay and settings dialogs, which load their contents from
						// it.
						dvrInfoResponse = (CgiResponse.DvrInfo)msg.obj;
					}
				} break;
				
				// live status
				case 9: {
					if (msg.obj != null) {
						CgiResponse.LiveStatus ls = (CgiResponse.LiveStatus) msg.obj;
					}
				} break;
				
				// error
				case 2: {
					// closeLive finishes the activity; the error text then comes from the code in
					// arg1.
					closeLive();
					
					showError(msg.arg1);
				} break;
				
				// playback speed
				case 5: {
					// Linear search for the enum whose code equals arg1; an unknown code leaves
					// the speed and its label unchanged.
					for(PlaybackSpeed s : PlaybackSpeed.values()) {
						if(s.getValue() == msg.arg1) {
							updatePlaySpeed(s);
							break;
						}
					}
				} break;
				
				// channel count
				case 3: {
					// Ignored in PTZ mode so the grid layout does not replace the single channel
					// being steered, and dropped once the connection is gone.
					if(isPtzVisible()==false && connection != null) {					
						// Grid choice by channel count: 4 channels fill a 2 by 2 grid, 8 channels
						// a 3 by 3 grid with one extra cell, and any other count a 4 by 4 grid,
						// always starting at channel 0.
						channelCount = msg.arg1;
	
						// layout for standard view
						switch(channelCount) {
							case 4: setChannelLayout(2, 2, 0); break;
							case 8: setChannelLayout(3, 3, 0); break;
							
							// 16 or other
							default: setChannelLayout(4, 4, 0); break;
						}
						
						// set stream model
						if(PlayAudio.isValidModel(connection.getModel())) {
							streamModel = connection.getModel();
						} else {
							switch(channelCount) {
							    case 4:  streamModel = 6; break;
							    case 8:  streamModel = 5; break;
							    case 16: streamModel = 4; break;
							}
						}
					}
				} break;
				
				default: {
					Log.i("DisplayActivity", "undefined message");
				} break;
			}
		}
	};
	
	/**
	 * Filters out times that would make the clock jump backwards. Once a time has been shown, live
	 * mode accepts only later times; playback accepts later times when playing forward, earlier
	 * times when playing in reverse, and none while stopped. Example: forward playback showing
	 * 10:00:05 ignores a late frame stamped 10:00:03. The formatter uses UTC because startPlayback
	 * shifts local wall time into the DVR's UTC-based seconds, so formatting in UTC shows that
	 * wall time unchanged.
	 */
	@SuppressLint("SimpleDateFormat")
	private void updateTimeDisplay(Calendar time) {
		boolean compare = true;

		// update only changeable time
		if(playbackTime.getTimeInMillis() > 0) {
			compare = false;
			if(connection.getConnectedMode()==Mode.MODE_LIVE) {
				compare = playbackTime.before(time);
			} else if(connection.getConnectedMode()==Mode.MODE_PLAYBACK) {
				if(playState==PlaybackSpeed.kStop) compare = false;
				else if(isForwardState()==true) compare = playbackTime.before(time);
				else compare = playbackTime.after(time);
			}
		}
				
		if(compare) {
			playbackTime = time;			
			SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy - MM - dd  HH : mm : ss");
			sdfNow.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Landscape hides the time line and shows the clock in the title instead, so the text
			// goes to whichever view is on screen.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				((TextView)findViewById(R.id.display_title_land)).setText(sdfNow.format(time.getTime()));
				findViewById(R.id.display_title_land).postInvalidate();
			} else {
				((TextView)findViewById(R.id.text_time)).setText(sdfNow.format(time.getTime()));
				findViewById(R.id.text_time).postInvalidate();
			}
		}
	}
	
	/**
	 * Both wait icons are hidden on any speed reply. The label changes when the state differs from
	 * the current one, and is also rewritten while the current state is one of the pause or step
	 * codes (48 to 52), so each step reply is applied even if the code repeats.
	 */
	private void updatePlaySpeed( PlaybackSpeed s)
	{
		// Clear Wait Icon after response
		findViewById(R.id.pb_speed_wait).setVisibility(View.GONE);
		findViewById(R.id.pb_speed_wait_landscape).setVisibility(View.GONE);
				
		if((playState.getValue()>=PlaybackSpeed.kPause.getValue() && playState.getValue()<=PlaybackSpeed.kStepReverse.getValue()) ||
		    playState!=s) {
			playState = s;
		
    		String msg = "";
			switch(s) {
				case kForward1: msg = "+1X"; break;
				case kForward2: msg = "+2X"; break;
				case kForward4: msg = "+4X"; break;
				case kForward8: msg = "+8X"; break;
				case kForward16: msg = "+16X"; break;
				case kForward32: msg = "+32X"; break;
				case kForward64: msg = "+64X"; break;
				case kForward128: msg = "+128X"; break;
				case kForward256: msg = "+256X"; break;
				
				case kForwardQuater: msg = "+1/4X"; break;
				case kForwardHalf: msg = "+1/2X"; break;
				
				case kPauseForward:
				case kStepForward: msg = "Step>>"; break;
				
				case kPauseReverse: 
				case kStepReverse: msg = "<<Step"; break;
				
				case kPause: msg = "Pause"; break;
				
				case kReverse1: msg = "-1X"; break;
				case kReverse2: msg = "-2X"; break;
				case kReverse4: msg = "-4X"; break;
				case kReverse8: msg = "-8X"; break;
				case kReverse16: msg = "-16X"; break;
				case kReverse32: msg = "-32X"; break;
				case kReverse64: msg = "-64X"; break;
				case kReverse128: msg = "-128X"; break;
				case kReverse256: msg = "-256X"; break;
				
				case kStop: msg = ""; break;
			}
    		
    		((TextView)findViewById(R.id.text_pb_speed_landscape)).setText(msg);
    		((TextView)findViewById(R.id.text_pb_speed)).setText(msg);
		}
	}
	
	/**
	 * Hands each decoded frame to the renderer and requests a render, because the surface draws
	 * only on request. The channel number indexes the 16-entry id arrays; channels without a cell
	 * in the current layout find no view, and the null checks skip their icon and text. The icon
	 * is changed only when its visibility must flip, so a steady state causes no view updates.
	 */
	private void updateDisplay(DisplayInfo info) {
		// videoloss icon
		int index = info.channel;
        ImageView video_icon = (ImageView)findViewById(videoIds[index]);
        displayView.setDisplayInfo(info);
        displayView.requestRender();
        
        if(info.videoLoss==true) {
        	if(video_icon!=null && video_icon.getVisibility()!=View.VISIBLE) {
        		video_icon.setVisibility(View.VISIBLE);
        		video_icon.setImageBitmap(videoLossBitmap);
        	}
        } else {
        	if(video_icon!=null && video_icon.getVisibility()==View.VISIBLE) {
                video_icon.setVisibility(View.INVISIBLE);
        	}
        }
        
		// OSD string
        TextView textview = (TextView)findViewById(titleIds[index]);
        
        if(textview!=null) {
	        if(osdOn==true) textview.setText(info.bottomOSD);
	        else textview.setText(null);
        }
	}
	
	/**
	 * Maps DVR error codes 1 to 7 and the local connection-failure code 255 to messages; any other
	 * code shows nothing. The single toast made in onCreate is reused, so a new message replaces
	 * the previous one.
	 */
	private void showError( int code) {
		int resId = 0;
		
		switch(code) {
			case 7: resId = R.string.str_err_unknown; break;
			case 1: resId = R.string.str_err_user_unknown; break;
			case 2: resId = R.string.str_err_password_miss; break;
			case 3: resId = R.string.str_err_client_limit; break;
			case 4: resId = R.string.str_err_permission_denied; break;
			case 5: resId = R.string.str_err_network_timeout; break;
			case 6: resId = R.string.str_err_license_invalid; break;
			case 255: resId = R.string.str_connection_failed; break;
		}
		
		if(resId!=0) {
			toast.setText(resId);
			toast.show();
		}
	}
	
	/**
	 * Rebuilds the overlay table of OSD text and video-loss icons for the visible channels and
	 * gives the renderer a rectangle for every one of the 16 channels. Cells are placed with a 1
	 * px gap by offset from the previous channel's rectangle. Example: width 1079 in 2 columns
	 * gives cells 539 px wide; channel 0 starts at x 0 and channel 1 at x 540, and the next row
	 * starts 1 px below the last cell of the row above. Channels outside the window receive an
	 * empty rectangle.
	 */
	@SuppressLint("InlinedApi")
	private void layoutChannels(final int width, final int height) {
		TableLayout layout = (TableLayout)findViewById(R.id.tableLayout);
		
		layout.removeAllViewsInLayout();
		layout.removeAllViews();

		final int childWidth = width/columns;
		final int childHeight = height/rows;
		
		final int displayCount = columns*rows;
		
		// The 16 channel slots cannot fill more than 16 cells, so larger grids stop here with the
		// table already emptied.
		if(displayCount>16) return;	
		
		// clear indexes
		displayView.resetScale();
		// Ids are cleared first, so a channel that drops out of the layout no longer matches a
		// view in updateDisplay.
		for(int i=0; i<16; i++) {
			titleIds[i] = 0;
			videoIds[i] = 0;
		}	
		
		// layout initialize
		TableRow[] tableRows = new TableRow[rows];
		
		for(int i=0; i<rows; i++) {
			tableRows[i] = new TableRow(getApplicationContext());
			layout.addView(tableRows[i]);
		}		
		
		// In full aspect mode each row gets an equal weight, so rows share the table height
		// equally.
		if (aspectRatio == ProtoBufSettings.AspectRatio.ASPECT_RATIO_FULL) {
			layout.setWeightSum(1.0f * rows);
			layout.setShrinkAllColumns(true);
		}
		
		TableRow.LayoutParams tableRowLayoutParam; 
		if (aspectRatio == ProtoBufSettings.AspectRatio.ASPECT_RATIO_FULL) {
			tableRowLayoutParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
		} else {
			tableRowLayoutParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		FrameLayout container = (FrameLayout) findViewById(R.id.displayViewLayout);
		container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		
		int count = 0;
		Rect rect = new Rect(0,0,0,0);
		
		for(int i=0; i<16; i++) {
			// Channels before firstChannel or past the last cell are stored with an empty
			// rectangle, replacing any area they had in the previous layout.
			if( i<firstChannel || i>=firstChannel+displayCount ) {
				rect.set(0,0,0,0);
				
				// store the layout to openGL
				displayView.setDisplayRect(i, rect);
				
				continue;
			}
			
			// A single cell takes the whole area with no gaps.
			if(displayCount==1) rect.set(0,0,width,height);
			else {
				int x = 0;
				int y = 0;
				
				if(count%columns==0) {
					x=0;
					if(i==firstChannel) y=0;
					else {
						Rect r = displayView.getDisplayRect(i-1);
						y = r.top + r.height() + 1;
					}
				} else {
					Rect r = displayView.getDisplayRect(i-1);
					x = r.left + r.width() + 1;
					y = r.top;
				}
				
				rect.set(x, y, x+childWidth, y+childHeight);
			}
            count++;

            // define child frame	
            FrameLayout child_layout = new FrameLayout(getApplicationContext());
            
            // define textview
            TextView textview = new TextView(getApplicationContext());
            // The text and icon ids are a fixed base plus the channel number, which lets
            // updateDisplay find a channel's views by number alone.
            titleIds[i] = 0x9876+i;
            textview.setId(titleIds[i]);
            textview.setLayoutParams(new FrameLayout.LayoutParams(childWidth, childHeight, Gravity.BOTTOM|Gravity.CENTER));
            textview.setTextColor(Color.WHITE);
            textview.setGravity(Gravity.BOTTOM|Gravity.CENTER);
			
            child_layout.addView(textview);
            
            // define imageview
			ImageView image = new ImageView(getApplicationContext());
			// The icon takes the video-loss bitmap's own size and sits centred in its cell, hidden
			// until a frame reports video loss.
			image.setLayoutParams(new FrameLayout.LayoutParams(videoLossBitmap.getWidth(), videoLossBitmap.getHeight(), Gravity.CENTER));
			videoIds[i] = 0x8765+i;
			image.setId(videoIds[i]);
			
			image.setVisibility(View.INVISIBLE);
			
			child_layout.addView(image);
			
			// add to table layout
			int row_idx = (i-firstChannel)/columns;
			tableRows[row_idx].setLayoutParams(tableRowLayoutParam);
			tableRows[row_idx].addView(child_layout);
			
			// store the layout to openGL
			displayView.setDisplayRect(i, rect);
		}	
		
		// The table keeps its rows; only this local array's references are dropped.
		for(int i=0; i<rows; i++) {
			tableRows[i] = null;
		}
		
		System.gc();
        	        
		return;
	}
	
	/**
	 * Resends the command every 500 ms, starting at once, from the timer thread until stopPtz or
	 * the next repeat cancels it.
	 */
	private void startPtzRepeat(final Ptzf.Cmd cmd) {
		TimerTask task = new TimerTask()
		{
			public void run() {
				sendPtzCmdWithPreset(cmd, 0);
			}
		};
		// The previous timer is cancelled before the new one starts, so only one direction is ever
		// being resent.
		if(ptzTimer!=null) ptzTimer.cancel();
		ptzTimer = new Timer();
		ptzTimer.schedule(task, 0, 500);
	}
	
	/**
	 * The disconnect button's label matches what disconnectListener does in that mode: disconnect,
	 * return to live, or quit PTZ.
	 */
	private void setMenuMode(int mode) {
		// Live mode hides the search buttons and every playback speed indicator, playback mode
		// shows them with the speed label for the current orientation, and PTZ mode shows only the
		// PTZ menu.
		switch(mode) {		
			case modeLive: {
				// show/hide options
				if (isTextMenuVariant() == true) {
					findViewById(R.id.strLiveMenuLayout).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.strLiveMenuLayout).setVisibility(View.GONE);
					findViewById(R.id.liveMenuLayout).setVisibility(View.VISIBLE);
				}
				
				findViewById(R.id.playbackMenuLayout).setVisibility(View.GONE);
				findViewById(R.id.ptzMenuLayout).setVisibility(View.GONE);
				findViewById(R.id.btn_top_search_land).setVisibility(View.GONE);				
				findViewById(R.id.btn_top_search_port).setVisibility(View.GONE);
				findViewById(R.id.separate1_land).setVisibility(View.GONE);
				findViewById(R.id.separate1_port).setVisibility(View.GONE);
				findViewById(R.id.text_pb_speed).setVisibility(View.GONE);
				findViewById(R.id.text_pb_speed_landscape).setVisibility(View.GONE);
				findViewById(R.id.pb_speed_wait).setVisibility(View.GONE);
				findViewById(R.id.pb_speed_wait_landscape).setVisibility(View.GONE);
				
				// set disconnect button texts
				((Button)findViewById(R.id.btn_disconnect_land)).setText(R.string.str_disconnect);
				((Button)findViewById(R.id.btn_disconnect_land)).setPadding(5, 0, 5, 0);
				((Button)findViewById(R.id.btn_disconnect_port)).setText(R.string.str_disconnect);
				((Button)findViewById(R.id.btn_disconnect_port)).setPadding(5, 0, 5, 0);
			} break;
			
			case modePlayback: {
				// show/hide options
				if (isTextMenuVariant() == true) {
					findViewById(R.id.strLiveMenuLayout).setVisibility(View.GONE);
				} else {
					findViewById(R.id.liveMenuLayout).setVisibility(View.GONE);					
				}
				
				findViewById(R.id.playbackMenuLayout).setVisibility(View.VISIBLE);
				setPlaybackIcons();
				findViewById(R.id.ptzMenuLayout).setVisibility(View.GONE);
				findViewById(R.id.btn_top_search_land).setVisibility(View.VISIBLE);				
				findViewById(R.id.btn_top_search_port).setVisibility(View.VISIBLE);
				findViewById(R.id.separate1_land).setVisibility(View.VISIBLE);
				findViewById(R.id.separate1_port).setVisibility(View.VISIBLE);

				// set speed or speed wait texts
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					findViewById(R.id.text_pb_speed_landscape).setVisibility(View.VISIBLE);				
					findViewById(R.id.text_pb_speed).setVisibility(View.GONE);
				} else {
					findViewById(R.id.text_pb_speed_landscape).setVisibility(View.GONE);				
					findViewById(R.id.text_pb_speed).setVisibility(View.VISIBLE);
				}
				findViewById(R.id.pb_speed_wait).setVisibility(View.GONE);
				findViewById(R.id.pb_speed_wait_landscape).setVisibility(View.GONE);
				
				// set disconnect button texts
				((Button)findViewById(R.id.btn_disconnect_land)).setText(R.string.str_live);
				((Button)findViewById(R.id.btn_disconnect_land)).setPadding(15, 0, 15, 0);					
				((Button)findViewById(R.id.btn_disconnect_port)).setText(R.string.str_live);
				((Button)findViewById(R.id.btn_disconnect_port)).setPadding(15, 0, 15, 0);
			} break;
			
			case modePtz: {
				// show/hide options
				if (isTextMenuVariant() == true) {
					findViewById(R.id.strLiveMenuLayout).setVisibility(View.GONE);
				} else {
					findViewById(R.id.liveMenuLayout).setVisibility(View.GONE);
				}
				findViewById(R.id.playbackMenuLayout).setVisibility(View.GONE);
				findViewById(R.id.ptzMenuLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_top_search_land).setVisibility(View.GONE);				
				findViewById(R.id.btn_top_search_port).setVisibility(View.GONE);
				findViewById(R.id.separate1_land).setVisibility(View.GONE);
				findViewById(R.id.separate1_port).setVisibility(View.GONE);
				findViewById(R.id.text_pb_speed).setVisibility(View.GONE);
				findViewById(R.id.text_pb_speed_landscape).setVisibility(View.GONE);
				findViewById(R.id.pb_speed_wait).setVisibility(View.GONE);
				findViewById(R.id.pb_speed_wait_landscape).setVisibility(View.GONE);
				
				// set disconnect button texts
				((Button)findViewById(R.id.btn_disconnect_land)).setText(R.string.str_quit_ptz);
				((Button)findViewById(R.id.btn_disconnect_land)).setPadding(5, 0, 5, 0);						
				((Button)findViewById(R.id.btn_disconnect_port)).setText(R.string.str_quit_ptz);
				((Button)findViewById(R.id.btn_disconnect_port)).setPadding(5, 0, 5, 0);
			} break;
		}
	}
	
	/**
	 * Sets the alpha (0 to 255) of the portrait menu's background and of every child and
	 * grandchild background. Each child of the menu layout must be a LinearLayout with a
	 * background, or the casts and calls fail.
	 */
	private void setPortMenuAlpha(int alpha) {
		findViewById(R.id.menuLayout).getBackground().setAlpha(alpha);  // 0-255
		
		int tableCnt = ((FrameLayout)findViewById(R.id.menuLayout)).getChildCount();
		for (int i = 0; i < tableCnt; i++ ) {
			((FrameLayout)findViewById(R.id.menuLayout)).getChildAt(i).getBackground().setAlpha(alpha);
			int rowCnt = ((LinearLayout)((FrameLayout)findViewById(R.id.menuLayout)).getChildAt(i)).getChildCount();
			for (int j = 0; j < rowCnt; j++ ) {
				((LinearLayout)((FrameLayout)findViewById(R.id.menuLayout)).getChildAt(i)).getChildAt(j).getBackground().setAlpha(alpha);
			}
		}
	}
	
	/**
	 * Buttons have their background drawable's alpha changed; any other child has its whole view
	 * alpha scaled to 0..1, so 100 becomes about 0.39.
	 */
	private void setLandTopAlpha(int alpha) {
		findViewById(R.id.topLayout_land).getBackground().setAlpha(alpha);  // 0-255
		
		int tableCnt = ((ViewGroup)findViewById(R.id.topLayout_land)).getChildCount();
		for (int i = 0; i < tableCnt; i++ ) {
			View aView = ((LinearLayout)findViewById(R.id.topLayout_land)).getChildAt(i);
			if (aView instanceof ImageButton) {
				aView.getBackground().setAlpha(alpha);
			} else if (aView instanceof Button) {
				aView.getBackground().setAlpha(alpha);
				aView.getBackground().invalidateSelf();
			} else {
				aView.setAlpha(alpha / 255f);
			}
		}
	}
	
	/**
	 * Gives the menu buttons 8 dp of padding, converted to pixels with rounding: at density 2.0
	 * that is 16 px, and the quarter step used on the PTZ and landscape capture buttons is 4 px.
	 */
	private void applyMenuPadding() {
		// set menu padding
		final float scale = getResources().getDisplayMetrics().density;
		int adjPixel = (int) (8*scale + 0.5f);

		// liveMenuLayout
		int childCount = ((LinearLayout)findViewById(R.id.liveMenuLayout)).getChildCount();
		for( int i = 0; i < childCount; i ++ ){
			((LinearLayout)findViewById(R.id.liveMenuLayout)).getChildAt(i).setPadding(adjPixel, adjPixel, adjPixel, adjPixel);
		}
		
		findViewById(R.id.btn_ptz).setPadding(
			findViewById(R.id.btn_ptz).getPaddingLeft(), 
			findViewById(R.id.btn_ptz).getPaddingTop() + adjPixel/4, 
			findViewById(R.id.btn_ptz).getPaddingRight(), 
			findViewById(R.id.btn_ptz).getPaddingBottom() + adjPixel/4
		);
		
		findViewById(R.id.btn_capture_port).setPadding(
			findViewById(R.id.btn_capture_port).getPaddingLeft(), 
			adjPixel, 
			findViewById(R.id.btn_capture_port).getPaddingRight(), 
			adjPixel
		);
		
		findViewById(R.id.btn_capture_land).setPadding(
			findViewById(R.id.btn_capture_land).getPaddingLeft(), 
			adjPixel/4, 
			findViewById(R.id.btn_capture_land).getPaddingRight(), 
			adjPixel/4
		);
		
		// ptzMenuLayout
		childCount = ((LinearLayout)findViewById(R.id.ptzMenuLayout)).getChildCount();
		for( int i = 0; i < childCount; i ++ ){
			((LinearLayout)findViewById(R.id.ptzMenuLayout)).getChildAt(i).setPadding(adjPixel, adjPixel, adjPixel, adjPixel);
		}
		
		// playbackMenuLayout
		childCount = ((LinearLayout)findViewById(R.id.playbackMenuLayout)).getChildCount();
		for( int i = 0; i < childCount; i ++ ){
			((LinearLayout)findViewById(R.id.playbackMenuLayout)).getChildAt(i).setPadding(adjPixel, adjPixel, adjPixel, adjPixel);
		}
	}
	
	/**
	 * Ends the session and finishes the activity. The PTZ stop goes first, while the connection
	 * still exists, so the camera receives CMD_STOP before the stream is torn down. Back, error,
	 * pause and stop all call this, so it can run more than once; the null checks inside stopPtz
	 * and disconnectAll make the later runs do no network work.
	 */
	private void closeLive() {
		if(ptzTimer!=null) stopPtz();
		displayView.onPause();
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		disableFullscreen();

		stopStream();
		
		finish();	
	}
	
	/**
	 * Every session and control request goes to the same CGI entry point on the DVR's address and
	 * port.
	 */
	private String buildBaseUrl() {
		return "http://"+dvrInfo.getAddress()+":"+dvrInfo.getPort()+"/cgi-bin/webapp.cgi?";
	}
	
	/**
	 * Decides which way clock times may move in updateTimeDisplay; kPauseForward counts as not
	 * forward, together with stop, reverse and the other pause states.
	 */
	private boolean isForwardState() {
		boolean result = false;
		
    	switch(playState) {
    		case kForward1: 
    		case kForward2: 
    		case kForward4: 
    		case kForward8: 
    		case kForward16: 
    		case kForward32: 
    		case kForward64: 
    		case kForward128: 
    		case kForward256: 
    		case kForwardQuater: 
    		case kForwardHalf: 
    		case kStepForward: {
    			result = true;
    		} break;
    		
    		case kPauseForward:
    		default: {
    			result = false;
    		} break;
    	}
    	
    	return result;
	}
	
	/**
	 * 25 dp in pixels, rounded up: density 1.5 gives 37.5 and so 38.
	 */
	private int getDpSize() {
	    return (int) Math.ceil(
	        25.0f * getApplicationContext().getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Besides disconnecting, this dismisses any connecting dialog, blanks the video surface and
	 * closes the mic, so the next connect starts from an empty screen.
	 */
	private void stopStream() {
		disconnectAll();
		
		if(progressDialog!=null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		displayView.displayClear();

		stopMic();
	}
	
	/**
	 * Sends a stream-stop request while the connection is still up, so the DVR can release the
	 * stream, then kills the connection, waits briefly, joins it if it still reports connected,
	 * and disconnects. The audio player is stopped the same way. The sleeps and joins run on the
	 * calling thread, which is the UI thread for the callers in this class.
	 */
	private void disconnectAll() {
		if(connection!=null) {
			if(connection.isConnected()) sendStreamStop();
			connection.kill();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			try {
				if(connection.isConnected()) connection.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			connection.disconnect();			
			connection = null;
		}
		
		if(audioPlayer!=null) {
			audioPlayer.kill();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			try {
				audioPlayer.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			audioPlayer.deinit();
			audioPlayer = null;
		}
	}
	
	/**
	 * Swipe paging to earlier channels, ignored while zoomed or in the 4 by 4 grid. A single view
	 * steps back one channel and wraps from 0 to channelCount - 1; the 2 by 2 grid steps by 4 and
	 * wraps from 0 to channelCount - 4 (12 for 16 channels); the 3 by 3 grid, used only with 16
	 * channels, switches between first channel 0 and 7.
	 */
	private void moveBackward() {
		if(displayView.getZoom()!=1.0f || (columns==4 && rows==4)) return;
		
		int newFirstChannel = 0;

		if(columns==1 && rows==1) newFirstChannel = firstChannel>0 ? firstChannel-1 : channelCount-1;
		else if(columns==2 && rows==2) {
			if(channelCount==4) return;
			if(firstChannel>0) newFirstChannel = firstChannel - 4;
			else newFirstChannel = channelCount - 4;
		} else {
			if(channelCount==4 || channelCount==8) return;
			// With 16 channels the 9 cells starting at channel 7 cover channels 7 to 15, so two
			// pages show every channel.
			if(firstChannel>0) newFirstChannel = 0;
			else newFirstChannel = 7;
		}
		
		setChannelLayout(columns, rows, newFirstChannel);
	}
	
	/**
	 * Mirror of moveBackward: a single view goes from the last channel back to 0, and the 2 by 2
	 * grid returns to 0 once the last group of four is shown (from 4 when there are 8 channels).
	 */
	private void moveForward() {
		if(displayView.getZoom()!=1.0f || (columns==4 && rows==4)) return;
		
		int newFirstChannel = 0;

		if(columns==1 && rows==1) newFirstChannel = firstChannel<channelCount-1 ? firstChannel+1 : 0;
		else if(columns==2 && rows==2) {
			if(channelCount==4) return;
			if(firstChannel<channelCount-4) newFirstChannel = firstChannel + 4;
			else newFirstChannel = 0;
		} else {
			if(channelCount==4 || channelCount==8) return;
			if(firstChannel>0) newFirstChannel = 0;
			else newFirstChannel = 7;
		}
		
		setChannelLayout(columns, rows, newFirstChannel);
	}
	
	/**
	 * The capture buttons are hidden while the arrows are up, so capture is offered only outside
	 * PTZ mode.
	 */
	private void showPtzControls() {
		findViewById(R.id.ptzleft).setVisibility(View.VISIBLE);
		findViewById(R.id.ptzright).setVisibility(View.VISIBLE);
		findViewById(R.id.ptzup).setVisibility(View.VISIBLE);
		findViewById(R.id.ptzdown).setVisibility(View.VISIBLE);		
		findViewById(R.id.btn_capture_land).setVisibility(View.GONE);		
		findViewById(R.id.btn_capture_port).setVisibility(View.GONE);
		if ("brandmain".contains("brandone") || "brandmain".contains("brandtwo")) {
			findViewById(R.id.separate3_land).setVisibility(View.GONE);		
			findViewById(R.id.separate3_port).setVisibility(View.GONE);
		}
	}
	
	private void hidePtzControls() {
		findViewById(R.id.ptzleft).setVisibility(View.GONE);
		findViewById(R.id.ptzright).setVisibility(View.GONE);
		findViewById(R.id.ptzup).setVisibility(View.GONE);
		findViewById(R.id.ptzdown).setVisibility(View.GONE);
		if (isCaptureHidden() == true) {
			findViewById(R.id.btn_capture_land).setVisibility(View.GONE);		
			findViewById(R.id.btn_capture_port).setVisibility(View.GONE);			
		} else {
			findViewById(R.id.btn_capture_land).setVisibility(View.VISIBLE);		
			findViewById(R.id.btn_capture_port).setVisibility(View.VISIBLE);
		}
		if ("brandmain".contains("brandone") || "brandmain".contains("brandtwo")) {
			findViewById(R.id.separate3_land).setVisibility(View.VISIBLE);		
			findViewById(R.id.separate3_port).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * isShown also requires every ancestor to be visible, so this is false whenever the arrows'
	 * container is hidden, even if the arrows themselves are set visible.
	 */
	private boolean isPtzVisible() {
		return(findViewById(R.id.ptzleft).isShown()==true &&
				findViewById(R.id.ptzright).isShown()==true &&
				findViewById(R.id.ptzup).isShown()==true &&
				findViewById(R.id.ptzdown).isShown()==true);
	}
    
	/**
	 * Saves the current picture as a JPEG named by local time to the second, in a capture folder
	 * per DVR name on external storage, and registers the path with the media store so galleries
	 * list it. Two captures within the same second use the same file name.
	 */
	@SuppressLint("SimpleDateFormat")
	private void capture() throws IOException {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = sdf.format(c.getTime());
        
        String folderPath = Environment.getExternalStorageDirectory() + File.separator + "capture" + File.separator + dvrInfo.getName();
        File folder = new File(folderPath);
        if(folder.exists()==false) folder.mkdirs();
        
        String path = folder.getAbsolutePath() + File.separator + fileName + ".jpg";
        
        displayView.captureImage(path);
        
        // add to gallery
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path); 
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        
        toast.setText(R.string.str_captured);
        toast.show();
    }
	
	/**
	 * Reads the client id from the connection, so it must only be called while the connection is
	 * non-null, as disconnectAll does.
	 */
	private void sendStreamStop() {
		User.Builder user = User.newBuilder();
		user.setName(dvrInfo.getId());
		user.setPassword(dvrInfo.getPassword());
		
		StreamStop.Builder stop = StreamStop.newBuilder();
		stop.setStreamId(connection.getClientId());
		
		sendCgiRequest(CgiRequestBuilder.build(dvrInfo, Mode.MODE_STREAM_STOP, user.build(), stop.build()));		
	}
	
	/**
	 * Landscape goes fullscreen with translucent menus hidden until a tap; portrait shows opaque
	 * menus and the time line. When playback is active, the speed label and any pending wait icon
	 * move to the views of the new orientation, so a wait started before rotation stays visible.
	 */
	private void applyOrientation() {
		int buttonTextSize = 12;
		int titleTextSize = 17;
		int newPadding = 0;
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			buttonTextSize = 15;
			titleTextSize = 20;
			newPadding = 5;
		}
												
		findViewById(R.id.btn_disconnect_land).setPadding(5, newPadding, 5, newPadding);
		((TextView)findViewById(R.id.btn_disconnect_land)).setTextSize(buttonTextSize);
		findViewById(R.id.btn_top_search_land).setPadding(5, newPadding, 5, newPadding);
		((TextView)findViewById(R.id.btn_top_search_land)).setTextSize(buttonTextSize);
		((TextView)findViewById(R.id.display_title_land)).setTextSize(titleTextSize);
		findViewById(R.id.btn_capture_land).setPadding(5, newPadding, 5, newPadding);
		
		findViewById(R.id.btn_disconnect_port).setPadding(5, newPadding, 5, newPadding);
		((TextView)findViewById(R.id.btn_disconnect_port)).setTextSize(buttonTextSize);
		findViewById(R.id.btn_top_search_port).setPadding(5, newPadding, 5, newPadding);
		((TextView)findViewById(R.id.btn_top_search_port)).setTextSize(buttonTextSize);
		((TextView)findViewById(R.id.display_title_port)).setTextSize(titleTextSize);
		findViewById(R.id.btn_capture_port).setPadding(5, newPadding, 5, newPadding);
		
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.menuLayout).setVisibility(View.GONE);
			findViewById(R.id.topLayout_land).setVisibility(View.GONE);
			findViewById(R.id.topLayout_port).setVisibility(View.GONE);
			
			setPortMenuAlpha(100);
			setLandTopAlpha(100);
			enableFullscreen();
			
			findViewById(R.id.text_time).setVisibility(View.GONE);
			if (playbackMode==true) {
				findViewById(R.id.text_pb_speed_landscape).setVisibility(View.VISIBLE);	
				findViewById(R.id.text_pb_speed).setVisibility(View.GONE);
				if (findViewById(R.id.pb_speed_wait).getVisibility() == View.VISIBLE) {
					findViewById(R.id.pb_speed_wait_landscape).setVisibility(View.VISIBLE);	
					findViewById(R.id.pb_speed_wait).setVisibility(View.GONE);
				}
			}
		} else {
			findViewById(R.id.menuLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.topLayout_port).setVisibility(View.VISIBLE);
			findViewById(R.id.topLayout_land).setVisibility(View.GONE);
			
			setPortMenuAlpha(255);
			setLandTopAlpha(255);
            disableFullscreen();
			
			findViewById(R.id.text_time).setVisibility(View.VISIBLE);
			if (playbackMode==true) {
				findViewById(R.id.text_pb_speed).setVisibility(View.VISIBLE);	
				findViewById(R.id.text_pb_speed_landscape).setVisibility(View.GONE);
				if (findViewById(R.id.pb_speed_wait_landscape).getVisibility() == View.VISIBLE) {
					findViewById(R.id.pb_speed_wait).setVisibility(View.VISIBLE);	
					findViewById(R.id.pb_speed_wait_landscape).setVisibility(View.GONE);
				}
			}
			
			((TextView)findViewById(R.id.display_title_port)).setText(dvrInfo.getName());
			
			// hide sensor status view
			findViewById(R.id.sensorStatusView).setVisibility(View.GONE);
		}
		
		if ("brandmain".contains("brandthree") || "brandmain".contains("brandfour") || "brandmain".contains("brandfive")
				 || "brandmain".contains("brandsix") || "brandmain".contains("brandseven")) {
			applyMenuPadding();
		}
	}
	
	/**
	 * Shows or hides the landscape menus; each show posts a hide 5 seconds later that runs only if
	 * the screen is still not portrait and the menu is still visible. Earlier posted hides are not
	 * cancelled, so after a quick hide and show the menu can disappear in less than 5 seconds.
	 */
	private void toggleMenu() {
		// layout shows only in landscape
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) return;
		
		if (findViewById(R.id.menuLayout).getVisibility() == View.VISIBLE) {
			findViewById(R.id.menuLayout).setVisibility(View.GONE);
			findViewById(R.id.topLayout_land).setVisibility(View.GONE);
			findViewById(R.id.topLayout_port).setVisibility(View.GONE);
		} else {
			findViewById(R.id.menuLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.topLayout_land).setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (DisplayActivity.this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
						if(findViewById(R.id.menuLayout).getVisibility()==View.VISIBLE) {
							findViewById(R.id.menuLayout).setVisibility(View.GONE);
							findViewById(R.id.topLayout_land).setVisibility(View.GONE);
							findViewById(R.id.topLayout_port).setVisibility(View.GONE);
						}
					}
				}
			}, 5000);
		}
	}
	
	/**
	 * Slow and fast icons match the slower/faster actions the option buttons take outside pause;
	 * the pause button swaps them for frame-step icons.
	 */
	private void setPlaybackIcons() {
		ImageView imageInfLeft = (ImageView) findViewById(R.id.btn_pause_opt1);
		ImageView imageInfRight = (ImageView) findViewById(R.id.btn_pause_opt2);
		
		imageInfLeft.setImageResource(R.drawable.icon_slow);
		imageInfRight.setImageResource(R.drawable.icon_fast);
	}
	
	/**
	 * Fits the grid to the screen and tells the DVR which channels to send. Landscape uses the
	 * full height; portrait subtracts the top bar, the menu, 3 × 25 dp and 1 px per row gap.
	 * Example: portrait 1080 × 1920 with a 150 px bar, a 300 px menu, density 3 and 2 rows gives
	 * height 1920 − (150 + 300 + 225 + 1) = 1244 and width 1079. In 4:3 portrait the height
	 * becomes width / 4 × 3 with integer division, 1079 → 807. A changed layout reads the
	 * connection without a null check, so it needs an open session.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void setChannelLayout(int newColumns, int newRows, int newFirstChannel) {
		// Compared before the fields are overwritten, so a call that repeats the current layout
		// rebuilds the views but sends no stream-channel request.
		boolean changed = !(columns==newColumns && rows==newRows && firstChannel==newFirstChannel);
		
		columns = newColumns;
		rows = newRows;
		firstChannel = newFirstChannel;
		
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;
		
		int timeHeight;
		int height;
		if(screenWidth > screenHeight) {
			height = screenHeight - (rows-1)*1;
			timeHeight = 0;
		} else {
			timeHeight = getDpSize()*2;
			height = screenHeight - (findViewById(R.id.topLayout_port).getHeight()
					+ findViewById(R.id.menuLayout).getHeight() + getDpSize()*3 + (rows-1)*1);
		}
		int width = screenWidth - (columns-1)*1;
		
		// time and speed texts only take space in portrait
		LinearLayout.LayoutParams timeParams = (LinearLayout.LayoutParams)((TextView)findViewById(R.id.text_time)).getLayoutParams();
		timeParams.height = timeHeight;
		((TextView)findViewById(R.id.text_time)).setLayoutParams(timeParams);
		
		LinearLayout.LayoutParams speedParams = (LinearLayout.LayoutParams)((TextView)findViewById(R.id.text_pb_speed)).getLayoutParams();
		speedParams.height = timeHeight;
		((TextView)findViewById(R.id.text_pb_speed)).setLayoutParams(speedParams);
		
		LinearLayout.LayoutParams waitParams = (LinearLayout.LayoutParams)findViewById(R.id.pb_speed_wait).getLayoutParams();
		waitParams.height = timeHeight;
		findViewById(R.id.pb_speed_wait).setLayoutParams(waitParams);
		
		if(aspectRatio == ProtoBufSettings.AspectRatio.ASPECT_RATIO_4_3 && screenWidth < screenHeight) {
			height = width/4*3;
		}
		
		int childWidth = width/columns;
		int childHeight = height/rows;
		
		layoutChannels(width, height);
		
		// The per-cell size goes to the connection, so it knows how large each channel is drawn.
		if(connection!=null) connection.setDisplaySize(childWidth, childHeight);
		
		// bit mask of the displayed channels
		int mask = 0;
		for(int i=0; i<16; i++) {
			if(newFirstChannel<=i && i<newColumns*newRows+newFirstChannel) mask |= 1<<i;
		}
		
		if(changed) {
			User.Builder user = User.newBuilder();
			user.setName(dvrInfo.getId());
			user.setPassword(dvrInfo.getPassword());
			
			StreamChannel.Builder channel = StreamChannel.newBuilder();
			channel.setMode(connection.getConnectedMode());
			channel.setStreamId(connection.getClientId());
			channel.setVchmask(mask);
			// Audio is requested only for a single channel, the same one whose video is shown.
			if(columns==1 && rows==1) channel.setAchmask(mask);
			else channel.setAchmask(0);
			
			ProtoBufSettings.StreamType streamType = PrefsHelper.getStreamType(this);
			// Automatic stream selection in live view asks for the main stream in single view and
			// the dual stream in a grid.
			if(!playbackMode && streamType == ProtoBufSettings.StreamType.STREAM_AUTO) {
				if(columns==1 && rows==1) channel.setAutoStream(AutoStream.AUTO_STREAM_MAIN);
				else channel.setAutoStream(AutoStream.AUTO_STREAM_DUAL);
			}
			
			if(columns==1 && rows==1) {
				// Single-channel live H.264 uses a 32768-byte network buffer; every other case
				// uses 131072 bytes.
				if(!playbackMode && streamType == ProtoBufSettings.StreamType.STREAM_H264) connection.setNetworkBuffer(32768);
				else connection.setNetworkBuffer(131072);
			} else {
				connection.setNetworkBuffer(131072);
			}
			
			sendCgiRequest(CgiRequestBuilder.build(dvrInfo, Mode.MODE_CHANGE_STREAM_CHANNEL, user.build(), channel.build()));
		}
	}
	
	// button handler
	View.OnClickListener disconnectListener = new View.OnClickListener() {
		// One handler for the top and menu buttons of both orientations and both menu variants.
		// The disconnect button has three meanings by state: leave PTZ mode, go back from playback
		// to live, or close the session.
		@Override
		public void onClick(View v) {
			// remove dialog class reference
			if(currentDialog!=null)
				currentDialog = null;
			
			if(relayDialog!=null)
				relayDialog = null;
						
			switch(v.getId()) {
				case R.id.btn_disconnect_port:
				case R.id.btn_disconnect_land : {
					if(isPtzVisible()) {
						hidePtzControls();
						setMenuMode(modeLive);
					} else if(playbackMode==true) {
						stopStream();
						startLive(PrefsHelper.getStreamType(DisplayActivity.this));
					} else closeLive();
				} break;
				
				case R.id.btn_search :
				case R.id.btn_str_search :
				case R.id.btn_top_search_port :
				case R.id.btn_top_search_land : {
					// A new search dialog is made on each press, starting at the last playback
					// time, and stretched to fill the window.
					if(searchDialog!=null) searchDialog = null;
					searchDialog = new SearchDialog(DisplayActivity.this, dvrInfo, searchTime);
					WindowManager.LayoutParams lp = searchDialog.getWindow().getAttributes();
					lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
					searchDialog.getWindow().setAttributes(lp);
		            searchDialog.show();
				} break;
				
				case R.id.btn_capture_port:
				case R.id.btn_capture_land: {
					// Capture goes through BaseActivity's requestFeature instead of calling
					// capture directly.
					requestFeature(FEATURE_CAPTURE);
				} break;
				
				case R.id.btn_str_display : 
				case R.id.btn_display: {
					currentDialog = new DisplayDialog(DisplayActivity.this);
					currentDialog.show();
				} break;
				case R.id.btn_str_ptz : 
				case R.id.btn_ptz: {
					// PTZ commands target firstChannel, so PTZ mode is allowed only when a single
					// channel fills the view.
					if(columns!=1 || rows!=1) {
						toast.setText(R.string.str_err_ptzmode);
						toast.show();
						
						break;
					}
					
					// shows buttons and hide menu
					showPtzControls();
					setMenuMode(modePtz);
				} break;
				case R.id.btn_relay_control: {
					relayDialog = new RelayControlDialog(DisplayActivity.this, dvrInfo, DvrSettingsLoader.load(DisplayActivity.this, dvrInfo, dvrInfoResponse, false));
					relayDialog.show();
				} break;
				case R.id.btn_str_settings : 
				case R.id.btn_settings: {
					currentDialog = new SettingsDialog(DisplayActivity.this, DvrSettingsLoader.load(DisplayActivity.this, dvrInfo, dvrInfoResponse, true));
					currentDialog.show();
				} break;
			}
		}		
	};
	
	/**
	 * Handles the playback bar: direction buttons restore the slow/fast icons, pause switches them
	 * to frame-step icons, and the option buttons send step or speed commands according to the
	 * current state.
	 */
	View.OnClickListener playbackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btn_pbdisplay : {
					if(currentDialog!=null) currentDialog = null;
					currentDialog = new DisplayDialog(DisplayActivity.this);
					currentDialog.show();
				} break;
				
				case R.id.btn_rplayback : {
					sendPlaybackCmd(PbControl.Cmd.CMD_REVERSE);
					setPlaybackIcons();
				} break;
				
				case R.id.btn_playback : {
					sendPlaybackCmd(PbControl.Cmd.CMD_FORWARD);
					setPlaybackIcons();
				} break;
				
				case R.id.btn_pause : {
					sendPlaybackCmd(PbControl.Cmd.CMD_PAUSE);
					
					ImageView imageInfLeft = (ImageView) findViewById(R.id.btn_pause_opt1);
					ImageView imageInfRight = (ImageView) findViewById(R.id.btn_pause_opt2);
					
					imageInfLeft.setImageResource(R.drawable.icon_pframe);
					imageInfRight.setImageResource(R.drawable.icon_nframe);
				} break;
				
				case R.id.btn_pause_opt1 : {
					if (isStepOrPause()) {
						sendPlaybackCmd(PbControl.Cmd.CMD_STEP_REVERSE);
					} else {
						sendPlaybackCmd(PbControl.Cmd.CMD_SLOWER);
					}	
				} break;
				
				case R.id.btn_pause_opt2 : {
					if (isStepOrPause()) {
						sendPlaybackCmd(PbControl.Cmd.CMD_STEP_FORWARD);
					} else {
						sendPlaybackCmd(PbControl.Cmd.CMD_FASTER);
					}	
				} break;
			}
		}	
	};
	
	/**
	 * presetIndex and speedIndex keep the last choice between dialogs; the preset list offers 99
	 * entries labelled from 1, and the chosen 0-based list position is what the set and go
	 * commands send.
	 */
	View.OnClickListener ptzMenuListener = new View.OnClickListener() {
		int presetIndex = 0;
		// Read on first use: the listener is made before the activity has a context.
		int speedIndex = -1;
		
		@Override
		public void onClick(View v) {
			if(speedIndex<0) speedIndex = PrefsHelper.getPtzSpeed(DisplayActivity.this).getNumber();
			AlertDialog.Builder builder = new AlertDialog.Builder(DisplayActivity.this);
			
			switch(v.getId()) {
				case R.id.btn_preset : {
					CharSequence[] items = new CharSequence[99];
					for(int i=0; i<99; i++) {
						items[i] = String.format("Preset %d", i+1);
					}
					
					builder.setTitle(R.string.str_preset);
					builder.setSingleChoiceItems(items, presetIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							presetIndex = which;
						}
					});
					builder.setPositiveButton(R.string.str_set, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// set preset
							sendPtzCmdWithPreset(Ptzf.Cmd.CMD_PRESET_SET, presetIndex);
								
							dialog.dismiss();
						}
					});
					builder.setNeutralButton(R.string.str_go, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// go preset
							sendPtzCmdWithPreset(Ptzf.Cmd.CMD_PRESET_GO, presetIndex);
							
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				} break;
				
				case R.id.btn_speed : {
					builder.setTitle(R.string.str_speed);
					builder.setSingleChoiceItems(R.array.ptzfSpeed, speedIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							speedIndex = which;
						}
					});
					builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// set speed
							PrefsHelper.setPtzSpeed(DisplayActivity.this, ProtoBufSettings.PTZSpeed.valueOf(speedIndex));
							
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				} break;

				case R.id.btn_zoom : {
					DisplayActivity.this.showDialog(R.string.str_zoom, speedIndex);
				} break;
				
				case R.id.btn_focus : {
					DisplayActivity.this.showDialog(R.string.str_focus, speedIndex);
				} break;
				
				case R.id.btn_iris : {
					DisplayActivity.this.showDialog(R.string.str_iris, speedIndex);
				} break;
			}
		}
	};
	
	/**
	 * A horizontal fling longer than 100 px and faster than 100 px per second pages channels: a
	 * swipe to the right goes to earlier channels, a swipe to the left to later ones.
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float deltaX = e2.getX() - e1.getX();
			float deltaY = e2.getY() - e1.getY();
			
			boolean eventConsumed = false;
			
			if(Math.abs(deltaX)>Math.abs(deltaY) &&
			   Math.abs(deltaX)>100 &&
			   Math.abs(velocityX)>100) {
				if(deltaX>0) moveBackward();
				else moveForward();
				
				eventConsumed = true;
			}
			
			return eventConsumed;
		}
		
		// Single taps toggle the landscape menus; the event is not consumed.
		@Override public boolean onSingleTapConfirmed(MotionEvent e) {
			toggleMenu();
			
			return false;
		}
		
		// Double tap toggles between the grid and one channel, except in PTZ mode. In the grid it
		// saves the layout, makes the tapped channel the audio channel and shows it alone; in
		// single view it restores the saved layout. A tap outside every cell selects channel 0.
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(isPtzVisible()) return false;
			
			// get pressed index
			int index = 0;
			
			for(int i=0; i<16; i++) {
				Rect r = displayView.getDisplayRect(i);
				
				if(r.contains((int)e.getX(), (int)e.getY())==false) continue;
				
				index = i;
				
				break;
			}
			
			if(columns==1 && rows==1) {
				setChannelLayout( prevColumns, prevRows, prevFirstChannel);
				
				return false;
			}
			
			prevColumns = columns;
			prevRows = rows;
			prevFirstChannel = firstChannel;
			
			audioChannel = index;
	
			setChannelLayout( 1, 1, index);
			
			return false;
		}		
	};
	
	/**
	 * Press on an arrow starts a repeating move in its direction; other views return false without
	 * sending anything.
	 */
	View.OnTouchListener ptzTouchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Ptzf.Cmd cmd;
			
			switch(v.getId()) {
				case R.id.ptzleft: cmd = Ptzf.Cmd.CMD_LEFT; break;
				case R.id.ptzright: cmd = Ptzf.Cmd.CMD_RIGHT; break;
				case R.id.ptzdown: cmd = Ptzf.Cmd.CMD_DOWN; break;
				case R.id.ptzup: cmd = Ptzf.Cmd.CMD_UP; break;
				default: return false;
			}
			
			// Press starts repeating the move; release or a cancelled touch stops it and sends CMD_STOP.
			if(event.getAction()==MotionEvent.ACTION_DOWN) {
				startPtzRepeat(cmd);
			} else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
				stopPtz();
			}

	        return false;
	    }
	};
	
	/**
	 * Message 255 reports a mic failure; the mic buttons go back to the default colour, which
	 * micTouchListener reads as mic off.
	 */
	@SuppressLint("HandlerLeak")
	Handler micHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			int defaultColor = ContextCompat.getColor(getApplicationContext(), R.color.text_bn_color);
			
			switch(msg.what) {
				// mic error
				case 255: {
					((Button)findViewById(R.id.btn_mic_port)).setTextColor(defaultColor);
					((Button)findViewById(R.id.btn_mic_land)).setTextColor(defaultColor);
				} break;
			}
		}	
	};

	/**
	 * The mic button's text colour holds the on/off state: red means on. Each press toggles it,
	 * stopping the mic or asking BaseActivity for it through requestMic; touches other than the
	 * press are consumed and ignored.
	 */
	View.OnTouchListener micTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN) {
				int cur = ((Button)findViewById(R.id.btn_mic_port)).getCurrentTextColor(); 
				int defaultcolor = ContextCompat.getColor(getApplicationContext(), R.color.text_bn_color);
				
				if(cur!=defaultcolor) {
					((Button)findViewById(R.id.btn_mic_port)).setTextColor(defaultcolor);
					((Button)findViewById(R.id.btn_mic_land)).setTextColor(defaultcolor);
					
					stopMic();
				} else {			
					((Button)findViewById(R.id.btn_mic_port)).setTextColor(Color.RED);
					((Button)findViewById(R.id.btn_mic_land)).setTextColor(Color.RED);
					
					requestMic();
				}
			}
			
			return true;
		}
	};
	
	/**
	 * Switches one relay output on or off; nothing is sent without a live connection.
	 */
	public void setRelay(int channel, boolean on ) {
		if(connection == null || connection.isAlive()==false) return;
		
		User.Builder user = User.newBuilder();
		user.setName(dvrInfo.getId());
		user.setPassword(dvrInfo.getPassword());
		
		RelayPort.Builder relay = RelayPort.newBuilder();
		relay.setRelay(channel);
		relay.setCmd( on ? RelayPort.Cmd.CMD_ON : RelayPort.Cmd.CMD_OFF );
		
		sendCgiRequest(CgiRequestBuilder.build(dvrInfo, Mode.MODE_RELAY_PORT, user.build(), relay.build()));
	}
	
	/**
	 * Starts a repeating PTZ move for callers outside this class; it continues until stopPtz is
	 * called.
	 */
	public void sendPtzCmd(Ptzf.Cmd cmd) {
		startPtzRepeat(cmd);
	}
	
	/**
	 * Posted to the main handler, so callers on any thread can switch to playback. The start time
	 * is turned into DVR seconds by adding the zone and daylight offsets to the epoch time;
	 * example: 12:00 local in a UTC+9 zone is 03:00 UTC in epoch terms, and adding 9 hours gives
	 * the seconds of 12:00 UTC. Selecting all 16 channels (0xffff) asks for video only; any
	 * narrower selection also asks for audio on the same channels.
	 */
	public void startPlayback(final Calendar cal, final int mask) {
		Runnable task = new Runnable() {
			@Override
			public void run() {		
				stopStream();
				
				searchTime = cal;
				
				User.Builder user = User.newBuilder();
				user.setName(dvrInfo.getId());
				user.setPassword(dvrInfo.getPassword());
				
				Playback.Builder playback = Playback.newBuilder();
				// convert time stamp to dvr time stamp
				int timestamp = (int)((cal.getTime().getTime() + cal.get(Calendar.DST_OFFSET) + cal.get(Calendar.ZONE_OFFSET))/1000);
				playback.setStartTime(timestamp);
				if(mask==0xffff) {
					playback.setVchmask(0xffff);
					playback.setAchmask(0x0);
				} else {
					playback.setVchmask(mask);
					playback.setAchmask(mask);
				}
				playback.setSkipMode(PrefsHelper.getPbOption(DisplayActivity.this)==ProtoBufSettings.PbOption.PB_SKIP?true:false);
				
				String query = CgiRequestBuilder.build(dvrInfo, Mode.MODE_PLAYBACK, user.build(), playback.build());

				// display playback menu
				playbackMode = true;
				setMenuMode(modePlayback);
				
				connect(query, CgiRequest.Mode.MODE_PLAYBACK);			
			}
		};
		
		handler.post(task);
	}
	
	/**
	 * Reloads audio, OSD and aspect preferences, and rebuilds the layout only when the aspect
	 * ratio changed. The relay names replace those in this DVR's record and in its entry of the
	 * stored list, and the whole list is returned to the caller as the activity result under
	 * "dvrList".
	 */
	public void applyDvrSettings( List<String> relayList ) {
		audioOn = PrefsHelper.getAudioOn(this);
		osdOn = PrefsHelper.getOsdOn(this);
		
		ProtoBufSettings.AspectRatio newAspectRatio = PrefsHelper.getAspectRatio(this);
		if (aspectRatio != newAspectRatio) {
			aspectRatio = newAspectRatio;
			setChannelLayout(columns, rows, firstChannel);		
		}
		
		// save relay names
		DvrListStore storage = new DvrListStore(this);
		storage.load();
		
		if(selectedIndex>=0) {
			ProtoBufDVRInfo.DVRInfo.Builder builder = dvrInfo.toBuilder();
			builder.clearRelayName();
			builder.addAllRelayName(relayList);
			dvrInfo = builder.build();
			
			// update stored list
			storage.dvrListBuilder.setDvrinfo(selectedIndex, builder);
			
			Intent data = new Intent();
			data.putExtra("dvrList", storage.dvrListBuilder.build());
			setResult(RESULT_OK, data);
		}
	}
	
	/**
	 * Requests all 16 video channels with no audio; audio for one channel is added later by
	 * setChannelLayout's stream-channel request in single view.
	 */
	@SuppressLint("DefaultLocale")
	public void startLive(ProtoBufSettings.StreamType streamType) {
		stopStream();
		
		User.Builder user = User.newBuilder();
		user.setName(dvrInfo.getId());
		user.setPassword(dvrInfo.getPassword());
		
		Live.Builder live = Live.newBuilder();
		
		// H.264 and auto stream types start with the dual stream
		if( streamType == ProtoBufSettings.StreamType.STREAM_H264 || streamType == ProtoBufSettings.StreamType.STREAM_AUTO) {
			live.setCodec(Codec.CODEC_DUAL);
		} else {
			// The default stream type is mainstream.
			live.setCodec(Codec.CODEC_MAIN);
		}
		
		live.setAchmask(0);
		live.setVchmask(0xffff);
		live.setHeaderOnlyMask(0);
		
		playbackMode = false;
		setMenuMode(modeLive);
		
		String query = CgiRequestBuilder.build(dvrInfo, Mode.MODE_LIVE, user.build(), live.build());
		
		connect(query, CgiRequest.Mode.MODE_LIVE);
	}
	
	/**
	 * Sends the action-mode switch as a one-off request; unlike the stream controls it does not
	 * check for an open connection.
	 */
	public void setAction(boolean action) {
		User.Builder user = User.newBuilder();
		user.setName(dvrInfo.getId());
		user.setPassword(dvrInfo.getPassword());
		
		Action.Builder builder = Action.newBuilder();
		builder.setActionMode(action);
		
		sendCgiRequest(CgiRequestBuilder.build(dvrInfo, Mode.MODE_SET_ACTION, user.build(), builder.build()));
	}
	
	/**
	 * Sends the security-mode switch the same way, without checking for an open connection.
	 */
	public void setSecurity(boolean security) {
		User.Builder user = User.newBuilder();
		user.setName(dvrInfo.getId());
		user.setPassword(dvrInfo.getPassword());
		
		Security.Builder builder = Security.newBuilder();
		builder.setSecurityMode(security);
		
		sendCgiRequest(CgiRequestBuilder.build(dvrInfo, Mode.MODE_SET_SECURITY, user.build(), builder.build()));
	}
	
	/**
	 * Runs capture; a file error is only logged, so no capture toast appears in that case.
	 */
	@Override
	public void onCaptureRequest()
	{
		try {
	        capture();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends CMD_STOP on every call, with or without a repeating move, but only while a connection
	 * is alive.
	 */
	public void stopPtz() {
		if(ptzTimer!=null) {
			ptzTimer.cancel();
			ptzTimer = null;
		}
		
		sendPtzCmdWithPreset(Ptzf.Cmd.CMD_STOP, 0);
	}
	
	/**
	 * Opens a mic connection to the DVR; failures come back through micHandler.
	 */
	@Override
	public void startMic() {
		mic = new Mic(dvrInfo);
		mic.connect(micHandler);
	}
	
	public void stopMic() {
		if(mic!=null) {
			mic.disconnect();
			mic = null;
		}
	}
	
	// framework functions
	@Override
	public void onBackPressed() {
		// Back closes the session and finishes instead of taking the default back action.
		closeLive();
	}

	/**
	 * Rotation reapplies the orientation layout and refits the current grid. An open search dialog
	 * is rebuilt for the new size, keeping the time selected in the old one.
	 */
	@Override
	public void onConfigurationChanged (Configuration newConfig)  {
	    super.onConfigurationChanged(newConfig);
	 
	    applyOrientation();
	    setChannelLayout(columns, rows, firstChannel);
	    
	    if(searchDialog!=null && searchDialog.isShowing()==true) {
	    	Calendar time = null;
	    	
	    	// keep searched time
	    	if(searchDialog!=null) {
				time = searchDialog.getSelectedTime();
				searchDialog.cancel();
				searchDialog = null;
	    	}    	
	    	
			searchDialog = new SearchDialog(DisplayActivity.this, dvrInfo, time);
			WindowManager.LayoutParams lp = searchDialog.getWindow().getAttributes();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			searchDialog.getWindow().setAttributes(lp);
            searchDialog.show();
	    }
	}

	/**
	 * Builds the screen, sets up the GL renderer, attaches the listeners for the menu variant in
	 * use, reads the DVR record from the intent, loads preferences and starts the live stream. The
	 * grid starts at 4 by 4, but layoutChannels is not run until the channel count arrives. The
	 * intent must carry the DVR record, since its name is read immediately.
	 */
	@Override
	@SuppressLint({ "NewApi", "ShowToast" })
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display);
		
		if ("brandmain".contains("brandone") || "brandmain".contains("brandtwo")) {
			getWindow().getDecorView().setBackgroundColor(Color.parseColor("#5a5a5a"));
			((TextView)findViewById(R.id.text_time)).setTextColor(Color.WHITE);
			((TextView)findViewById(R.id.text_pb_speed)).setTextColor(Color.WHITE);
		}
		
		searchTime = Calendar.getInstance();
		searchTime.add(Calendar.MINUTE, -5);
		
		columns = 4;
		rows = 4;
		
		findViewById(R.id.surfaceView).setVisibility(View.VISIBLE);	
		
		displayView = (GLDisplayView) findViewById(R.id.surfaceView);
		
		renderer = new GLRenderer();
		// Requests an OpenGL ES 2.0 context for the renderer.
		displayView.setEGLContextClientVersion(2); // forced 2.0
        displayView.setRenderer(renderer);
        displayView.setupRenderer(renderer);
        // Draws only when requestRender is called, which updateDisplay does for every frame and
        // the touch listener does in pause.
        displayView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);        
        setupSurfaceTouch(displayView);
        
        videoLossBitmap = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.videoloss);
        
        videoIds = new int[16];
        gestureDetector = new GestureDetector(this, gestureListener);
		
		titleIds = new int[16];
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// set listeners
		findViewById(R.id.btn_disconnect_land).setOnClickListener(disconnectListener);
		findViewById(R.id.btn_disconnect_port).setOnClickListener(disconnectListener);
		findViewById(R.id.btn_capture_land).setOnClickListener(disconnectListener);
		findViewById(R.id.btn_capture_port).setOnClickListener(disconnectListener);
		
		if (isTextMenuVariant() == true) {
			findViewById(R.id.btn_str_display).setOnClickListener(disconnectListener);
			findViewById(R.id.btn_str_ptz).setOnClickListener(disconnectListener);
			findViewById(R.id.btn_str_search).setOnClickListener(disconnectListener);
			findViewById(R.id.btn_str_settings).setOnClickListener(disconnectListener);
		} else {
			findViewById(R.id.btn_display).setOnClickListener(disconnectListener);
			findViewById(R.id.btn_ptz).setOnClickListener(disconnectListener);
			findViewById(R.id.btn_search).setOnClickListener(disconnectListener);
			findViewById(R.id.btn_relay_control).setOnClickListener(disconnectListener);
			findViewById(R.id.btn_settings).setOnClickListener(disconnectListener);
		}
		findViewById(R.id.btn_top_search_land).setOnClickListener(disconnectListener);
		findViewById(R.id.btn_top_search_port).setOnClickListener(disconnectListener);
		
		findViewById(R.id.btn_pbdisplay).setOnClickListener(playbackListener);
		findViewById(R.id.btn_rplayback).setOnClickListener(playbackListener);
		findViewById(R.id.btn_playback).setOnClickListener(playbackListener);
		
		findViewById(R.id.btn_pause).setOnClickListener(playbackListener);
		findViewById(R.id.btn_pause_opt1).setOnClickListener(playbackListener);
		findViewById(R.id.btn_pause_opt2).setOnClickListener(playbackListener);
		
		findViewById(R.id.ptzleft).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.ptzright).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.ptzup).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.ptzdown).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.btn_preset).setOnClickListener(ptzMenuListener);
		findViewById(R.id.btn_speed).setOnClickListener(ptzMenuListener);
		findViewById(R.id.btn_zoom).setOnClickListener(ptzMenuListener);
		findViewById(R.id.btn_focus).setOnClickListener(ptzMenuListener);
		findViewById(R.id.btn_iris).setOnClickListener(ptzMenuListener);
		
		findViewById(R.id.btn_mic_port).setOnTouchListener(micTouchListener);
		findViewById(R.id.btn_mic_land).setOnTouchListener(micTouchListener);
		
		// get dvr information
		Intent intent = getIntent();

		dvrInfo = (ProtoBufDVRInfo.DVRInfo)intent.getSerializableExtra("dvrInfo");
		selectedIndex = intent.getIntExtra("selectedItemIndex", -1);
		
		((TextView)findViewById(R.id.display_title_port)).setText(dvrInfo.getName());
		
		// misc
		playbackTime = Calendar.getInstance();
		
		audioOn = PrefsHelper.getAudioOn(this);
		osdOn = PrefsHelper.getOsdOn(this);
		aspectRatio = PrefsHelper.getAspectRatio(this);
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		// apply orientation layout
		applyOrientation();
		
		hidePtzControls();
		
		// start stream
		startLive(PrefsHelper.getStreamType(this));
	}
	
	/**
	 * Clears the GL view on a separate thread and releases the video-loss bitmap and the id arrays
	 * before the framework teardown.
	 */
	@Override
	protected void onDestroy() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				displayView.clear();
			}
		}).start();

		renderer = null;
		
		videoLossBitmap.recycle();
		videoLossBitmap = null;
		
		videoIds = null;
		
		playbackTime = null;
		
		titleIds = null;
		
		System.gc();
		
		super.onDestroy();
	}
	
	/**
	 * The hardware menu key toggles the landscape menus; the key still goes on to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_MENU: {
				toggleMenu();
			} break;
		}
		
		return super.onKeyDown(keyCode, e);
	}
	
	/**
	 * Leaving the screen ends the session and finishes the activity, so returning to it does not
	 * resume the stream.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
	    closeLive();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		displayView.onResume();
	}
	
	/**
	 * Also ends the session on stop; after the close in onPause this second call finds nothing
	 * left to disconnect.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		closeLive();
	}
}
