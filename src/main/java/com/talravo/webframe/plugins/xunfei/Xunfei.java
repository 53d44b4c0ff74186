/*
 * Connects a WebView page to the Baidu speech SDKs for text-to-speech and speech recognition, and
 * reports results by running a page-supplied JavaScript function name in that WebView. voice_Play
 * lazily builds one shared synthesizer, stores the callback name and speaks; its listener calls
 * back with '0' on finish or with the error code. voice_Record stores a recognition callback,
 * stops any playback, then starts or stops recognition on a lazily created event manager.
 * Recognition events reach doCallBack as codes: 3 volume, 1 begin, 0 final text, 2 end, -1 error.
 * The field m_iat_Result carries the latest partial text from the partial events to the finish
 * event.
 */
package com.talravo.webframe.plugins.xunfei;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;

import java.util.LinkedHashMap;
import java.util.Map;

public class Xunfei {
	private Activity m_Activity;
	private WebView m_WebView = null;
	/**
	 * JavaScript function name for synthesis results; it is replaced on every voice_Play call, so
	 * only the most recent caller hears about finish or error.
	 */
	private String m_tts_CallBackFunc = null;
	private String m_iat_CallBackFunc = null;

	/**
	 * Latest recognized text, already escaped for a single-quoted JS string; it is cleared on
	 * begin, on finish and at each voice_Record call.
	 */
	private String m_iat_Result = null;

	public Xunfei(Activity activity, WebView webView) {
		m_Activity = activity;
		m_WebView = webView;
	}

	/***********************************************************************************
	 * 语音合成
	 ***********************************************************************************/
	private SpeechSynthesizer mSpeechSynthesizer = null;

	// 设置APPID/AK/SK
	protected String appId = "YOUR_APP_ID";
	protected String appKey = "YOUR_API_KEY";
	protected String secretKey = "YOUR_SECRET_KEY";

	/**
	 * Builds and configures the synthesizer only on the first call and caches it, so the ID, key
	 * and voice settings below are applied once for the object's lifetime.
	 */
	private SpeechSynthesizer getSpeechSynthesizer() {
		if (mSpeechSynthesizer != null)
			return mSpeechSynthesizer;

		// 获取实例
		mSpeechSynthesizer = SpeechSynthesizer.getInstance();
		mSpeechSynthesizer.setContext(m_Activity);

		// 设置监听器
		mSpeechSynthesizer.setSpeechSynthesizerListener(new SpeechSynthesizerListener() {
			//语音合成结束
			public void onSpeechFinish(String utteranceId) {
				// A null or empty callback name means the page gets no notification; otherwise it
				// is called with the string '0' as success.
				if (m_tts_CallBackFunc != null && !"".equals(m_tts_CallBackFunc)) {
					final String strScript = "javascript:" + m_tts_CallBackFunc + "('0')";
					Log.i("msp", "语音合成回调:" + strScript);
					// Posting moves the script onto the WebView's UI thread, where WebView methods
					// must be called.
					m_WebView.post(new Runnable() {
						public void run() {
							// 仅在 4.4 及以上版本执行 JavaScript
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								m_WebView.evaluateJavascript(strScript, new ValueCallback<String>() {
									@Override
									public void onReceiveValue(String value) {
										//此处为 js 返回的结果
										Log.i("msp", "语音合成js结果:" + value);
									}
								});
							}
						}
					});
				}

			}

			public void onSynthesizeFinish(String utteranceId) {
			}

			public void onSpeechStart(String utteranceId) {
			}

			public void onSynthesizeStart(String utteranceId) {
			}

			public void onSpeechProgressChanged(String utteranceId, int progress) {
			}

			public void onError(String utteranceId, SpeechError error) {
				if (m_tts_CallBackFunc != null && !"".equals(m_tts_CallBackFunc)) {
					int code = error.code;
					// The numeric code is quoted, so error 5 becomes cb('5'), matching the string
					// '0' used for success.
					final String strScript = "javascript:" + m_tts_CallBackFunc + "('" + code + "')";
					Log.i("msp", "语音合成错误回调:" + strScript);
					m_WebView.post(new Runnable() {
						public void run() {
							// 仅在 4.4 及以上版本执行 JavaScript
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								m_WebView.evaluateJavascript(strScript, new ValueCallback<String>() {
									@Override
									public void onReceiveValue(String value) {
										//此处为 js 返回的结果
										Log.i("msp", "语音合成js结果:" + value);
									}
								});
							}
						}
					});
				}
			}

			public void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress) {
			}
		});

		// 设置app id/AK/SK
		mSpeechSynthesizer.setAppId(appId);
		mSpeechSynthesizer.setApiKey(appKey, secretKey);

		// 发声人
		mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
		// 设置合成音量
		mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, "9");
		// 设置语速
		mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, "5");
		// 设置语调
		mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, "7");

		// 混合模式
		mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);
		// Plays through the ring stream, so the ringer volume controls loudness.
		mSpeechSynthesizer.setAudioStreamType(AudioManager.STREAM_RING);

		mSpeechSynthesizer.initTts(TtsMode.ONLINE); // 初始化tts为在线

		return mSpeechSynthesizer;

	}

	/**
	 * A voiceName of exactly one character overrides the speaker. Because it is set on the shared
	 * instance, it also stays in effect for later calls that pass no name, rather than reverting
	 * to the initial "0".
	 */
	public void voice_Play(String text, String voiceName, String callBackFunc) {
		SpeechSynthesizer speechSynthesizer = getSpeechSynthesizer();

		if (speechSynthesizer == null) {
			Toast.makeText(m_Activity, "语音合成组件初始化失败:", Toast.LENGTH_LONG).show();
			return;
		}

		this.m_tts_CallBackFunc = callBackFunc;

		//发音人（在线引擎），单字符编号
		if (voiceName != null && voiceName.length() == 1)
			mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, voiceName);

		int result = mSpeechSynthesizer.speak(text);
		// A nonzero return from speak is shown only as a toast; the JS callback is not invoked for
		// it.
		if (result != 0) {
			Toast.makeText(m_Activity, "语音合成失败,错误码: " + result, Toast.LENGTH_LONG).show();
		}

	}

	/***********************************************************************************
	 * 语音识别
	 ***********************************************************************************/
	private EventManager mEventManager;

	private EventManager getEventManager() {
		if (mEventManager != null)
			return mEventManager;

		mEventManager = EventManagerFactory.create(m_Activity, "asr");
		EventListener eventListener = new EventListener() {
			@Override
			public void onEvent(String name, String params, byte[] data, int offset, int length) {

				// Extracts the number after "percent": by hand: for {"percent":42}, keyIndex is 2,
				// no comma follows, so substring(11, 13) gives "42". A key at index 0 or a missing
				// key leaves "0", and a parse exception sends "20".
				if ("asr.volume".equals(name)) {
					try {
						String percent = "0";
						int keyIndex = params.indexOf("percent\":");
						if (keyIndex > 0) {
							int commaIndex = params.indexOf(",", keyIndex);
							if (commaIndex > keyIndex) {
								percent = params.substring(keyIndex + 9, commaIndex).trim();
							} else {
								percent = params.substring(keyIndex + 9, params.length() - 1).trim();
							}
						}
						doCallBack(3, percent);
					} catch (Exception e) {
						e.printStackTrace();
						doCallBack(3, "20");
					}

				} else if ("asr.begin".equals(name)) {
					m_iat_Result = null;
					doCallBack(1, "开始说话");
				} else if ("asr.finish".equals(name)) {
					// The final text is sent with code 0 only if some partial result arrived, and
					// code 2 always follows.
					if (m_iat_Result != null && !"".equals(m_iat_Result)) {
						doCallBack(0, m_iat_Result);
					}
					m_iat_Result = null;
					doCallBack(2, "结束说话");
				} else if ("asr.partial".equals(name)) {
					// Each partial event overwrites m_iat_Result with all results_recognition
					// entries joined, so finish reports the last partial seen. A missing error key
					// leaves -9999, so that event is ignored.
					try {
						// 识别结果为 JSON，error 为 0 时从 results_recognition 取文本
						JSONObject jsonResult = JSONObject.parseObject(params);
						int errorCode = -9999;
						if (jsonResult.containsKey("error")) {
							errorCode = jsonResult.getInteger("error");
						}

						if (errorCode == 0) {
							if (jsonResult.containsKey("results_recognition")) {
								JSONArray jsonResultsRecognition = jsonResult.getJSONArray("results_recognition");

								String strResult = "";
								for (Object objResultRecog : jsonResultsRecognition) {
									strResult += objResultRecog.toString();
								}

								strResult = escapeJs(strResult);

								m_iat_Result = strResult;
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if ("asr.error".equals(name)) {
					// The literal callback name "null" suppresses both the toast and the error
					// callback.
					if ("null".equals(m_iat_CallBackFunc))
						return;

					Toast.makeText(m_Activity, "录音错误:" + params, Toast.LENGTH_SHORT).show();

					String strError = escapeJs(params);
					doCallBack(-1, strError);
				} else if ("asr.partial".equals(name)) {
					System.out.println(String.format("**************消息*****************: name=%s, params=%s", name, params));
				}
			}
		};

		mEventManager.registerListener(eventListener);

		return mEventManager;

	}

	public void voice_Record(String action, String callBackFunc) {
		// Null, empty or "undefined" keeps the previous callback name. Any other string, including
		// "null", replaces it.
		if (!(callBackFunc == null || callBackFunc.equals("") || callBackFunc.equals("undefined"))) {
			this.m_iat_CallBackFunc = callBackFunc;
		}

		m_iat_Result = null;
		// Any ongoing speech is stopped before both start and stop actions.
		if (mSpeechSynthesizer != null) {
			mSpeechSynthesizer.stop();
		}

		if ("start".equals(action)) {
			EventManager eventManager = getEventManager();
			if (eventManager == null)
				return;

			String vadMode = "dnn";//默认dnn

			String decoderKey = "decoder";
			String vadKey = "vad";
			String acceptAudioDataKey = "accept-audio-data";
			String acceptAudioVolumeKey = "accept-audio-volume";

			Map<String, Object> params = new LinkedHashMap<String, Object>();

			params.put(decoderKey, 0);
			params.put(vadKey, vadMode);
			params.put(acceptAudioDataKey, false);
			params.put(acceptAudioVolumeKey, true);

			String json = new JSONObject(params).toString(); // 可以替换成自己的json

			eventManager.send("asr.start", json, null, 0, 0);
		} else if ("stop".equals(action)) {
			// A stop sent before any start does nothing, because the manager is never created
			// here.
			if (mEventManager == null)
				return;

			mEventManager.send("asr.stop", null, null, 0, 0);
		}
	}

	// 转义文本，使其可安全放入 JavaScript 单引号字符串
	private static String escapeJs(String text) {
		// Backslashes are doubled first, so the backslashes added for quotes and newlines are not
		// doubled again; it's becomes it\'s.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/***********************************************************************************
	 * 回调
	 ***********************************************************************************/
	private void doCallBack(int code, String msg) {

		// Builds cb(code, 'msg'), for example cb(0, 'hello'). The text is placed inside quotes
		// unchanged, so callers must pass already escaped text, as the recognition and error paths
		// do.
		if (m_iat_CallBackFunc != null && !"".equals(m_iat_CallBackFunc) && !"null".equals(m_iat_CallBackFunc)) {
			final String strScript = "javascript:" + m_iat_CallBackFunc + "(" + code + ", '" + msg + "')";
			Log.i("msp", "语音识别回调:" + strScript);
			m_WebView.post(new Runnable() {
				public void run() {
					// 仅在 4.4 及以上版本执行 JavaScript
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						m_WebView.evaluateJavascript(strScript, new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String value) {
								//此处为 js 返回的结果
								Log.i("msp", "语音识别JS结果:" + value);
							}
						});
					}
				}
			});

		}

	}

}
