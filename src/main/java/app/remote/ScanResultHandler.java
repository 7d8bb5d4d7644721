package app.remote;

import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.journeyapps.barcodescanner.ScanIntentResult;
import com.brivaza.app.MainActivity;

import app.ui.binding.ClaimFormBinding;

import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import kotlin.collections.CollectionsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import app.util.UiUtils;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.Dispatchers;

/**
 * Callback used by MainActivity for permission results, the QR scan result
 * and window insets. A scanned text is either an enrollment link carrying a
 * "code" parameter or a brivaza:// link with join, PIN or relay parameters.
 */
public final class ScanResultHandler
implements ActivityResultCallback, OnApplyWindowInsetsListener {
	
	public final int kind;
	
	public final @NonNull MainActivity activity;
	
	public ScanResultHandler(
		final @NonNull MainActivity $activity,
		final int $kind) {
		super();
		kind = $kind;
		activity = $activity;
	}
	
	@Override
	public void onActivityResult(
		Object result
		) {
		try {
		MainActivity activity = this.activity;
		switch (kind) {
		case 0:
			Boolean granted = (Boolean) result;
			if (granted) {
				activity.startQrScan();
			} else {
				UiUtils.showToast(activity, 
				  2131820982, activity, 0);
			}
			break;
		case 1:
			Boolean granted1 = (Boolean) result;
			if (ContextCompat.checkSelfPermission(activity,
				"android.permission.RECORD_AUDIO") == 0) {
				activity.requestAccessibilityPermission();
			} else {
			activity.microphonePermissionLauncher.launch("android.permission.RECORD_AUDIO");
			}
			break;
		case 2:
			Boolean granted2 = (Boolean) result;
			activity.requestAccessibilityPermission();
			break;
		default:
			
			ScanIntentResult scanResult = (ScanIntentResult) result;
			Intrinsics.checkNotNullParameter(scanResult, "result");
			if (scanResult.getContents() != null) {
				String contents = scanResult.getContents();
				Intrinsics.checkNotNullExpressionValue(contents, "getContents(...)");
				String trimmed = StringsKt.trim(contents).toString();
				String lower = trimmed.toLowerCase(Locale.ROOT);
				Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
	
				String enrollCode = null;
				if (StringsKt.startsWith(lower, "brivaza-enroll://", false)
					|| ((StringsKt.startsWith(lower, "http://", false) || StringsKt.startsWith(lower, "https://", false))
					&& StringsKt.contains(lower, "/enroll", false))) {
					String query = StringsKt.substringAfter(trimmed, '?', "");
					if (query.length() != 0) {
						Iterator iterator = StringsKt.split(
							query,
							new String[] { "&" },
							false,
							0
						).iterator();
						// first "code" parameter that has a value
						while (true) {
							if (iterator.hasNext()) {
								List pair = StringsKt.split((String) iterator.next(), new String[]{"="}, false, 2);
								if (Intrinsics.areEqual(CollectionsKt.getOrNull(pair, 0), "code")) {
									enrollCode = (String) CollectionsKt.getOrNull(pair, 1);
									if (enrollCode != null) {
										break;
									}
								}
							} else {
								enrollCode = null;
								break;
							}
						}

						String decode = enrollCode != null ? URLDecoder.decode(enrollCode, "UTF-8") : null;
						if (decode != null) {
							enrollCode = StringsKt.trim(decode).toString();
						} else {
							enrollCode = null;
						}

						if (enrollCode == null || enrollCode.length() <= 0) {
							enrollCode = null;
						}
					} else {
						enrollCode = null;
					}
				}

				if (enrollCode != null) {
					Toast.makeText(activity, activity.getString(2131820764), 0).show();
					BuildersKt.launch(
						androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(activity),
						Dispatchers.getIO(), CoroutineStart.DEFAULT,
					new DeviceEnrollment(
					  activity, enrollCode, null));
					break;
				} else if (StringsKt.startsWith(contents, "brivaza://", false)) {
					String payload = StringsKt.removePrefix(contents, "brivaza://");
					List parts = StringsKt.split(payload,
					  new String[] { "?" }, false, 2);
					String host = (String)parts.get(0);
					
					Map params = MapsKt.emptyMap();
					
					if (parts.size() > 1 ) {
						Iterable pairs = StringsKt.split(
						  (CharSequence)parts.get(1), 
						  new String[] { "&" }, false, 0);
						
						int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(pairs, 10));
						final LinkedHashMap destination = 
						  new LinkedHashMap(capacity < 16 ? 16 : capacity);
						Iterator iterator = pairs.iterator();
						
						while (iterator.hasNext()) {
							List kv = StringsKt.split((String) iterator.next(), 
							  new String[]{"="}, false, 2);
							Object key = kv.get(0);
							Object value = CollectionsKt.getOrNull(kv, 1);
							if (value == null) {
								value = "";
							}
							destination.put(key, value);
						}
						params = destination;
					}
					
					final String pin = (String)params.get("pin");
					String join = (String)params.get("join");
					String room = (String)params.get("room");
					String secret = (String)params.get("secret");
					if (secret == null) {
						secret = (String)params.get("token");
					}
					String relay = (String)params.get("relay");
					boolean https = Intrinsics.areEqual(params.get("https"), "1")
					  || Intrinsics.areEqual(params.get("https"), "true");
					
					if (join != null 
						&& join.length() == 12 && host.length() > 0) {
						String baseUrl = (https ? "https" : "http")
						  + "://" + host;
						UiUtils.showFormattedToast(
							activity, 2131821488, 
							new Object[]{host}, 
						  activity, 0);
						
						String model = Build.MODEL;
						Intrinsics.checkNotNullExpressionValue(model, "MODEL");
						activity.connectToServer(baseUrl, join, model);
					} else if (pin != null && host.length() > 0) {
						if (relay != null 
							&& room != null && secret != null) {
							String baseUrl = UiUtils.concat("https://", URLDecoder.decode(relay, "UTF-8"));
							UiUtils.showToast(activity, 2131821487, activity, 0);
							activity.startRelayAutoPair(
							  baseUrl, room, secret,pin);
						} else if (room != null && secret != null) {
						
						String baseUrl = "https://" + host;
						activity.startRelayAutoPair(baseUrl,room,secret, pin);
						} else {
							String baseUrl = https ? "https" : "http";
							Toast.makeText(activity, 
							  activity.getString(
							  2131821486, host),
							  0).show();
							activity.startAutoPair(
							  baseUrl + "://" + host, 
							  pin);
							}
					} else {
						ClaimFormBinding settingsBinding = activity.claimFormBinding;
						if (settingsBinding != null) {
							settingsBinding.claimAddressInput.setText(contents);
						}
						UiUtils.showToast(
							this.activity, 2131821491, 
						  activity, 0);
					}
				}
			}
			break;
		}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	
	@Override
	public WindowInsetsCompat onApplyWindowInsets(
		final @NonNull View view,
		final @NonNull WindowInsetsCompat insets
		) {
		
		MainActivity activity = this.activity;
		Intrinsics.checkNotNullParameter(view, "<unused var>");
		int systemBarInset = insets.getInsets(7).top;
		if (activity.statusBarInset != systemBarInset) {
			activity.statusBarInset = systemBarInset;
			if (activity.mainBinding != null) {
				activity.applyResponsiveLayout();
			}
		}
		return insets;
	}
	
	/** Rethrows any throwable, checked ones included, without wrapping it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
