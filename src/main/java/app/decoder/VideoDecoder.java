/*
 * Drives a video decoder from one of two paths. When the feature level is 2 and the native codec
 * flag is set, prepareCodec works out a rotation in degrees and hands the view surface to the
 * player wrapper through setupSurfaceDecoder. Otherwise it configures a MediaCodec through
 * configureWithSurface. Named action handlers, registered in the constructor, update orientation,
 * codec id, drawability and the visibility listener while the decoder runs. resetCodecQuick
 * rebuilds the codec and tracks failed attempts in resetCount.
 */
package app.decoder;

import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;

import com.telribex.client.api.TelriBexConst;
import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.ProfileConfig;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.adapter.PlayerConfigHelper;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.stats.HmtpPlayerWrapper;
import com.cylara.acsdk.media.ActionHandler;
import com.cylara.acsdk.media.MediaCodecFilter;
import com.cylara.acsdk.media.MediaHelper;
import com.cylara.acsdk.media.MediaProcessor;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.Log;

import app.player.PlayerCallback;

import java.nio.ByteBuffer;

/**
 * 视频解码处理器的抽象基类，负责对编解码器的操作。
 */
public abstract class VideoDecoder extends AsyncDecoder {
	/**
	 * These three are static, so every instance shares them, and each constructor overwrites
	 * logTag; setupSurfaceDecoder reads surface and mediaInfo as they were last set.
	 */
	protected static Surface surface;
	protected static MediaInfo mediaInfo;
	protected static String logTag;
	/**
	 * Both stay -1 until onThreadEnter reads them from mParam.
	 */
	protected int frameOrientation = -1;
	protected int orientation = -1;
	/**
	 * Counts reset attempts since the last successful setupCodec, which sets it back to 0.
	 */
	protected int resetCount = 0;

	protected boolean surfaceValid;
	protected boolean drawable;
	protected boolean needsRotation;
	protected boolean waitingSurface; // 等待Surface创建
	protected boolean firstFrameSent; // 首帧已经发送

	protected abstract Surface getViewSurface();

	protected abstract void bindView(View view);

	public VideoDecoder(String tag, MediaProcessor engine) {
		// Registers the handlers during construction so they can be dispatched before the decoder
		// thread starts.
		super(tag, 2, engine);
		logTag = tag;
		registerActions();
	}

	@Override
	public void pause(boolean isPause) {
		super.pause(isPause);
		// On resume the frame is marked not visible, and message 104 is posted only in sync mode.
		if (!isPause) {
			frameVisible = false;
			if (syncMode) {
				sendWhat(104);
			}
		}
	}

	@Override
	protected void onThreadEnter() {
		super.onThreadEnter();
		drawable = true;
		// Clearing firstFrameSent here lets renderOutput send the first-frame notice once for each
		// thread run.
		firstFrameSent = false;
		surfaceValid = false;
		orientation = mParam.getInt("orientation");
		frameOrientation = mParam.getInt("frameOrientation");
	}

	@Override
	protected boolean prepareCodec(Bundle config) {
		Surface viewSurface = getViewSurface();
		// A surface counts as usable only when it is both non-null and valid.
		surfaceValid = viewSurface != null && viewSurface.isValid();
		if (viewSurface == null) {
			Log.info("MCVideoDecoder", "Surface=" + viewSurface);
		} else {
			Log.info("MCVideoDecoder", "Surface=" + viewSurface + ", isValid()="
					+ surfaceValid);
		}

		Log.info("MCVideoDecoder", config.toString());
		//Create Decoder from CAS
		if(IPlayer.getFeature() == 2
         && KPCloudTransferDriver.getNativeAMediaCodec()){
			// In this path the method always returns false: with no surface or an invalid one it
			// sets waitingSurface, and otherwise it hands the surface to setupSurfaceDecoder.
			this.surface = viewSurface;
			mediaInfo = new MediaInfo().readFromBundle(mTrackId, config);
			int degrees = 0;
			int rotation = 0;
			if(!config.containsKey("mediaCodecDisableRotation")){
				rotation = PlayerConfigHelper.getPeerDisplayRotation();
				int result = 0;
				// The code is only set when auto-rotate is on. For example, landscape media with
				// ROTATION_90 gives 4, that is 270 degrees, and ROTATION_270 gives 1, that is 90
				// degrees. A rotation of -1 asks the native helper for the code instead.
				if (PlayerFragment.activityAutoRotate()) {
					int orientation = 0;
					if (mediaInfo.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (rotation == Surface.ROTATION_90) {
							orientation = 4;
						} else if (rotation == Surface.ROTATION_270) {
							orientation = 1;
						}
					}
					if (rotation == -1) {
						orientation = MediaHelper.nativeGetCodecRotation(mediaInfo, PlayerFragment.activityAutoRotate());
					}
					result = orientation;
				}
				// 1:90度 2:180度 4:270度
				switch (result) {
					case 1:
						degrees = 90;
						break;
					case 4:
						degrees = 270;
						break;
					case 2:
						degrees = 180;
						break;
					default:
						degrees = 0;
						break;
				}
				// This overrides the computed degrees: portrait media gets 0 and any other
				// orientation gets 270.
				if (IPlayer.getDecoderLand()) {
					Log.info("MCVideoDecoder", "getDecoderLand is true");
					if (mediaInfo.orientation == Configuration.ORIENTATION_PORTRAIT) {
						Log.info("MCVideoDecoder", "no force rotate 270");
						degrees = 0;
					} else {
						degrees = 270;
					}
				}
				Log.info("MCVideoDecoder", "activityAutoRotate = " + PlayerFragment.activityAutoRotate() + ", rotationDegrees = "
						+ degrees + ", result = " + result
						+ ", rotation =" + rotation
						+ ", orientation = " + mediaInfo.orientation);
			}
			Surface surf = surface;
			if(surf == null) {
				waitingSurface = true;
				return false;
			}
			if (surf.isValid()) {
				waitingSurface = false;
				setupSurfaceDecoder(degrees,getMime());
			} else {
				waitingSurface = true;
			}
			return false;
		}

		Log.info("MCVideoDecoder", " --------initCodec -> configVideoDecoder------- ");
		if (!surfaceValid) {
			// An invalid surface is passed on as null, so the codec is configured without an
			// output surface.
			viewSurface = null;
		}
		return configureWithSurface(viewSurface, config);
	}

	@Override
	protected boolean setupCodec() {
		// The setup result is also stored in needsRotation, which isVideoTrack reads.
		return (needsRotation = super.setupCodec());
	}

	@Override
	protected void resetCodecQuick() {
		resetCount++;
		Log.info("MCVideoDecoder", "[handleResetCodec] enter." + " times=" + resetCount);
		// resetting stays true for the whole rebuild and is cleared only after setup, or the
		// retry, has run.
		resetting = true;
		if (visibilityListener != null) {
			frameVisible = false;
			visibilityListener.onBufferingChanged(false);
		}
		handleRelease();
		Log.info("MCVideoDecoder", "re-create MediaCodec");

		if (codec != null) {
			MediaCodecFilter.releaseCodec("MCVideoDecoder", codec);
		}
		// At feature level 2 a new codec is created only when the native codec flag is off; other
		// levels use the filter's decoder factory.
		if(IPlayer.getFeature() == 2){
			if(!KPCloudTransferDriver.getNativeAMediaCodec()){
				codec = createMediaCodec(getMime());
			}
		} else {
			codec = MediaCodecFilter.createDecoder(getMime());
		}
		if (setupCodec()) {
			resetCount = 0;
		} else {
			// A failed setup calls resetCodec(true), but not when the channel stream type is DATA
			// or AUDIO.
			if (!ProfileConfig.getChannelStreamType().equals(TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE.DATA)
					&& !ProfileConfig.getChannelStreamType().equals(TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE.AUDIO)) {
				resetCodec(true);
			}
		}
		resetting = false;

		Log.info("MCVideoDecoder", "[handleResetCodec] leave.");
	}

	@Override
	protected void logInputError(String hint, StreamSample sample) {
		Log.warn("MCVideoDecoder", hint + sample);
		// The flag keeps repeated input errors from sending further I-frame requests while it
		// stays set.
		if (!waitingKeyFrame) {
			waitingKeyFrame = true;
			// 请求服务器下发I帧
			IPlayer.player().reqIframe();
		}
	}

	@Override
	protected void renderOutput(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		super.renderOutput(buffer, info);
		// make sure that notifyFirstFrame after frame decoded
		if (surfaceValid && !firstFrameSent) {
			firstFrameSent = true;
			IPlayer.player().notifyFirstFrame();
		}
	}

	@Override
	protected boolean isVideoTrack() {
		return started && needsRotation && drawable;
	}

	/**
	 * Keeps only the low 8 bits, so an orientation of 0x102 reads as 2.
	 */
	protected int getOrientation() {
		return orientation & 0xFF;
	}
	
	private void registerActions() {
		mActions.put("setPlayCallback", new ActionHandler() {
			@Override
			public void handle(Object param) {
				if (param instanceof PlayerCallback) {
					// Any value that is not a PlayerCallback, null included, removes the listener.
					visibilityListener = (PlayerCallback) param;
				} else {
					visibilityListener = null;
				}
			}
		});
		mActions.put("changeOrientation", new ActionHandler() {
			@Override
			public void handle(Object param) {
				if (param instanceof Point) {
					Point point = (Point) param;
					int widthScaling = point.x;
					int heightScaling = point.y;
					// Only a positive y that differs from the current orientation takes effect; x
					// > 0 enables rotation only when the activity does not auto-rotate.
					if (heightScaling > 0 && orientation != heightScaling
							&& mParam != null) {
						orientation = heightScaling;
						needsRotation = widthScaling > 0 && !PlayerFragment.activityAutoRotate();
						int previous = getOrientation();
						Log.info("MCVideoDecoder", "CHANGE_ORIENTATION orientation = " + previous
								+ ", mDrawable = " + needsRotation);
						mParam.putInt("orientation", previous);
						int width = mParam.getInt("width");
						int height = mParam.getInt("height");
						// Orientation 2 makes the stored size landscape and 1 makes it portrait.
						// For example, width 720 and height 1280 become 1280 by 720 under 2; other
						// values leave the size unchanged.
						if (previous == 2) {
							mParam.putInt("width", Math.max(width, height));
							mParam.putInt("height", Math.min(width, height));
						} else if (previous == 1) {
							mParam.putInt("width", Math.min(width, height));
							mParam.putInt("height", Math.max(width, height));
						}
					}
				}
			}
		});
		mActions.put("ResetCodec", new ActionHandler() {
			@Override
			public void handle(Object param) {
				Log.info("MCVideoDecoder", "---------- ResetCodec ----------");
				if (IPlayer.getFeature() == 2) {
					// Posts message 103 with no delay, and resetting then shows whether that
					// message is still queued.
					sendWhatDelayed(103, 0L);
					resetting = hasPendingMessage(103);
				}
			}
		});
		mActions.put("bindVideoView", new ActionHandler() {
			@Override
			public void handle(Object param) {
				if (param instanceof View) {
					bindView((View) param);
				} else {
					bindView(null);
				}
			}
		});
		mActions.put("changeCodecId", new ActionHandler() {
			@Override
			public void handle(Object param) {
				if (mParam != null && param instanceof Integer) {
					int codecId = (Integer) param;
					// The codec is reset only when the id actually changes, after the codec id and
					// its mime type have been stored.
					if (mParam.getInt("codec") != codecId) {
						// 更新编解码器类型
						mParam.putInt("codec", codecId);
						mParam.putString("mime", MediaCodecFilter.getMimeType(codecId));
						resetCodecAfterError();
					}
				}
			}
		});
		mActions.put("buffering", new ActionHandler() {
			@Override
			public void handle(Object param) {
				if (visibilityListener != null) {
					frameVisible = false;
					visibilityListener.onBufferingChanged(false);
				}
			}
		});
		mActions.put("setDrawable", new ActionHandler() {
			@Override
			public void handle(Object param) {
				drawable = (Boolean) param;
				Log.info("MCVideoDecoder", "setDrawable = " + drawable);
			}
		});
	}

	/**
	 * The codec type is H.265 when the mime string contains "hevc" and H.264 otherwise. The player
	 * wrapper gets the shorter side and then the longer side, so 1920x1080 is passed as 1080,
	 * 1920. The result is -1 when there is no surface.
	 */
	protected static int setupSurfaceDecoder(int rotate, String mime) {
		int ret = -1;
		//Configurate KPCloudTransferDriver
		KPCloudTransferDriver.FrameType videoFrameType = KPCloudTransferDriver.FrameType.H264;
		if (mime != null && mime.contains("hevc")) {
			videoFrameType = KPCloudTransferDriver.FrameType.H265;
		}
		if (surface != null) {
			Log.info(logTag, "--------------------createDecoderByCasDecoder---------------------");
			// Notice KPCloudTransferDriver to start a media decoder
			ret = ((HmtpPlayerWrapper) IPlayer.player()).setSurface(surface, videoFrameType, rotate,
					Math.min(mediaInfo.width, mediaInfo.height),
					Math.max(mediaInfo.width, mediaInfo.height)
			);
		} else {
			Log.info(logTag, "createDecoderByCasDecoder mSurface == null");
		}
		return ret;
	}
	protected static MediaCodec createMediaCodec(String mime) {
		MediaCodec codec = null;
		try {
			boolean m_isHisi = KPCloudTransferDriver.nativeISHisilicon();
			int detectDecoderFlag = ProfileConfig.getDetectDecoderFlag();
			int flagStates = ProfileConfig.getDecoderNotSupportFlag();
			Log.info("MCFilter", "HMTPKP m_isHisi = " + m_isHisi + ", Build.VERSION.SDK_INT = "
					+ Build.VERSION.SDK_INT + ", detectDecoderFlag = " + detectDecoderFlag + ", flagStates = " + flagStates);
			// The named HiSilicon decoder is tried only on such chips above SDK 28 with a flag of
			// at most 1. Success or failure is written back to the flag, and a failure falls back
			// to creating the decoder by mime type.
			if (m_isHisi && Build.VERSION.SDK_INT > 28 && flagStates <= 1) {
				Log.info("MCFilter", "HMTPKP createDecoder -> OMX.hisi.video.decoder.hevc");
				try {
					codec = MediaCodec.createByCodecName("OMX.hisi.video.decoder.hevc");
					ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_CREATE_OK.getValue());
				} catch (Exception ex) {
					Log.error("MCVideoDecoder", ex.toString());
					Log.info("MCFilter", "HMTPKP createByCodecName -> createDecoderByType");
					ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_CREATE_ERROR.getValue());
					codec = MediaCodec.createDecoderByType(mime);
				}
			} else {
				codec = MediaCodec.createDecoderByType(mime);
			}
			// MediaCodec.getName exists only from API 18, so the name is left out on older
			// releases.
			Log.info("MCFilter", "createDecoderByType(" 
					+ ((Build.VERSION.SDK_INT < 18) ? "" : codec.getName()) 
					+ ", " + mime + ") = " + codec);
		} catch (Exception e) {
			// Any failure, including one in the fallback, returns null.
			Log.error("MCFilter", e.toString());
			codec = null;
		}
		return codec;
	}
}
