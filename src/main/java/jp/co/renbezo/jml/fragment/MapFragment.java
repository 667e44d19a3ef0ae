/*
 * Shows a map holding a marker for the device's location plus markers fetched by MapMarkerLoader.
 * It uses loader id 1 when no map id argument is given and 0 otherwise. The map view is removed
 * from its frame in createContentView, added back in onResume and removed again in onPause, with
 * its lifecycle calls forwarded alongside. onResume gates all work on the app location preference
 * being 0 and on the network provider being enabled. It either requests updates and starts a load,
 * or clears markers and shows a settings dialog. Loaded markers arrive in onVisibilityEvent and
 * fixes in onLocationChanged; both replace userMarker under the fragment's lock.
 */
package jp.co.renbezo.jml.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.dialog.MessageDialogFragment;
import jp.co.renbezo.jml.loader.MapMarkerLoader;
import jp.co.renbezo.jml.util.ApiResult;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.view.ZoomLimitMapView;

public class MapFragment extends BaseScreenFragment implements LocationListener,OnMapReadyCallback{
	/**
	 * Set to null in onDestroy, so a late onVisibilityEvent or loadUserMap does nothing.
	 */
	private MapMarkerLoader mapModel = null;
	private LocationManager locationManager = null;
	/**
	 * Null until onMapReady; marker and location code skip drawing while it is null.
	 */
	private GoogleMap googleMap = null;
	/** 「自分の位置」用のマーカ */
	private Marker userMarker = null;
	private ZoomLimitMapView mapView = null;
	private View progressView = null;
	/**
	 * loading is set when startLoader accepts a load and cleared by any onVisibilityEvent. loaded
	 * is set only after markers are drawn and reset when location is turned off. Together they
	 * keep onResume from starting a second load.
	 */
	private boolean loading = false;
	private boolean loaded = false;

	/**
	 * -1 means no map id was given; it selects loader 1 and the user-map title.
	 */
	private long mapId;
	
	/**
	 * Non-null while the dialog is showing, which stops a second copy. Cleared by either button or
	 * by onPause.
	 */
	private MessageDialogFragment locationDialog = null;
	private MessageDialogFragment deviceDialog = null;
	
	/**
	 * フラグメント生成時に呼び出される。
	 * <p>引数の地図IDの有無で、
	 * 表示する地図を切り替える。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAdVisible(false);
		
		Bundle args = getArguments();
		// Missing arguments and a missing map id key both end in -1 and the same title.
		if(args == null) {
			mapId = -1L;
			setTitle(JmlApplication.getAppContext().getString(R.string.title_user_map));
		} else {
			mapId = args.getLong("KEY_ARGUMENT_MAP_ID", -1L);
			if(mapId == -1L) {
				setTitle(JmlApplication.getAppContext().getString(R.string.title_user_map));
			} else {
				String title = args.getString("KEY_ARGUMENT_TITLE");
				setTitleAndSubtitle(title, "利用者マップ");
			}
		}
		
		mapModel = new MapMarkerLoader(this);
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Returns true only for ConnectionResult.SUCCESS; for any other code it shows Play services'
	 * error dialog on the given activity with request code 0 and returns false.
	 */
	public static boolean checkPlayServices(Activity activity) {
	    Context context = JmlApplication.getAppContext(); 
	    boolean ret = false;
	    int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
	    if (resultCode == ConnectionResult.SUCCESS) {
	    	// 接続OK
	    	ret = true;
	    } else {
	    	// 何かエラーがあります。エラーダイアログを表示
	    	GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, 0).show();
	    }
	    return ret;
	}
	
	/**
	 * フラグメント作成時に呼び出される。
	 */
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root layout_ attributes are not applied here.
		View view = inflater.inflate(R.layout.map, null);
		if(view != null) {
			mapView = (ZoomLimitMapView) view.findViewById(R.id.google_map);
			// MapView requires its onCreate before getMapAsync; onMapReady fires later on its own.
			mapView.onCreate(savedInstanceState);
			// 地図をセットアップ（非同期）
			mapView.getMapAsync(this);
			// ちょっとしたクルクル。地図データ読み込み中にユーザに何かを表示する必要がある。
			progressView = view.findViewById(R.id.progress);
			if(progressView != null) {
				// loading may already be true when the view is rebuilt during a running load, so
				// the spinner is restored.
				if(loading) {
					progressView.setVisibility(View.VISIBLE);
				} else {
					progressView.setVisibility(View.GONE);
				}
			}
			// 地図ビューはonResumeで画面に追加するため、ここでは取り除く。
			FrameLayout frame = (FrameLayout)view.findViewById(R.id.framelayout_map);
			frame.removeView(mapView);
	    }
		return view;
	}
	
	@Override
	public void onResume() {
		// 現在地の取得と位置のセット
		super.onResume();
		if(mapView != null) {
			mapView.onResume();
			View frag = getView();
			if(frag != null) {
				// 地図ビューを画面に戻す
				FrameLayout frame = (FrameLayout)frag.findViewById(R.id.framelayout_map);
				// Index 0 places the map under the frame's other children, such as the progress
				// view.
				frame.addView(mapView, 0);
			}
	    }
		
		// 0 is the value the app-setting dialog stores on OK; any other value clears the map and
		// asks for permission again.
		if(AppPreferences.getLocationAccess(JmlApplication.getAppContext()) == 0) {
			if(locationManager != null) {
				// 端末のネットワーク位置情報がON
				if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) )
				{
					if(locationManager != null) {
						if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							Toast.makeText(JmlApplication.getAppContext(), R.string.msg_forbid_gps, Toast.LENGTH_LONG).show();
						}
						// With 0 ms and 0 m the provider reports as often as it can; the updates
						// are removed in onPause.
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
					}					
					if(!loading && !loaded && mapView != null) 
					{
						if( mapId == -1L ) 
						{							
							// Loader 1 when no map id was given, 0 for a specific map; the
							// fragment arguments go to the loader unchanged.
							loadUserMap(1);
						} else {
							loadUserMap(0);
						}
					}
				} else {
					// 端末の位置情報がOFFなので、設定を促すダイアログを表示
					if(googleMap != null) {
						// Clears all markers and resets loaded, so the next onResume with location
						// on loads markers again.
						googleMap.clear();
					}
					userMarker = null;
					loaded = false;
					showDeviceLocationDialog();					
				}
			}
		} else {
			if(googleMap != null) {
				googleMap.clear();
			}
			userMarker = null;
			loaded = false;
			showLocationSettingDialog();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mapModel != null) {
			// Loaders and location updates stop on every pause; onResume requests them again.
			mapModel.destroyLoaders();
		}
		if(mapView != null) {
			mapView.onPause();
			View view = getView();
			if(view != null) {
				FrameLayout contentView = (FrameLayout)view.findViewById(R.id.framelayout_map);
				contentView.removeView(mapView);
			}
	    }
		if(locationManager != null) {
			locationManager.removeUpdates(this);
		}
		if(locationDialog != null) {
			locationDialog.cancelDialog();
			locationDialog = null;
		}
		if(deviceDialog != null) {
			deviceDialog.cancelDialog();
			deviceDialog = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();		
		mapModel = null;
		if(mapView != null) {
			mapView.onDestroy();
	    }
	}

	@Override
	public void onVisibilityEvent(int loaderId, boolean onShown) {
		super.onVisibilityEvent(loaderId, onShown);
		if(mapModel != null) {
			// The result for this loader may be null, in which case only the spinner and flag
			// below are reset.
			ApiResult<List<MarkerOptions>> result = mapModel.getResult(loaderId);
			if(result != null) {
				if (result.getStatusCode() == 200) {
					List<MarkerOptions> list = result.getBody();
					if (googleMap != null) {
						// Same lock as onLocationChanged, since both read and replace userMarker.
						synchronized (this) {
							if(userMarker == null) {
								// clear() removes every marker, the user's too. When one exists,
								// its position is copied into new options first, and userMarker is
								// reassigned to the re-added marker.
								googleMap.clear();
								for (MarkerOptions options : list) {
									googleMap.addMarker(options);
								}
							} else {
								// 現在地マーカ
								MarkerOptions options = new MarkerOptions();
								options.position(userMarker.getPosition());
								options.icon(BitmapDescriptorFactory.fromResource(R.drawable.a_icon_map_user));
								googleMap.clear();
								userMarker = googleMap.addMarker(options);
								// 対象のマーカを追加
								for (MarkerOptions options3 : list) {
									googleMap.addMarker(options3);
								}
							}
						}
						// Set only when a map existed to draw on; if googleMap was still null,
						// loaded stays false and the next onResume retries.
						loaded = true;
					}
				} else {
					/* 通信エラーのメッセージ表示 */
					String msg = result.getMessage();
					if(msg != null && !msg.isEmpty()) {
						Toast.makeText(JmlApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
					}					
				}
			}
		}
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
		// Runs for success, error and null results alike, so the spinner never stays up after a
		// callback.
		loading = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mapView != null) {
			mapView.onSaveInstanceState(outState);
	    }
	}

	/**
	 * メモリ不足に陥った場合の処理。
	 * 地図ビューに通知する
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(mapView != null) {
			mapView.onLowMemory();
	    }
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		if(googleMap != null) {
			// The initial camera and marker click handling are set only when setupMap returns
			// true.
			if(mapView.setupMap(googleMap)) {
				//GoogleMap初期化
				// 初期起動時に表示される地図の中心座標を設定
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(36.43055, 136.640909)));
				googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						if (googleMap != null) {
							googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
						}
						// Returning true consumes the click, so the map's default marker handling
						// is skipped and only this camera animation runs.
						return true;
					}
				});
			}
		}
	}

	//####################################################################################
	//# LocationListeners
	//####################################################################################
	
	@Override
	public void onLocationChanged(Location loc) {
		synchronized (this) {
			// The first fix creates the marker and zooms to level 10 around it; later fixes only
			// move the marker and leave the camera alone.
			if(userMarker == null) {
				if(googleMap != null) {
					// 現在地マーカ
					MarkerOptions options = new MarkerOptions();
					options.position(new LatLng(loc.getLatitude(), loc.getLongitude()));
					options.icon(BitmapDescriptorFactory.fromResource(R.drawable.a_icon_map_user));
					userMarker = googleMap.addMarker(options);
					// 中心座標を現在地に
					CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 10);
	                googleMap.animateCamera(update);
				}
			} else {
				userMarker.setPosition(new LatLng(loc.getLatitude(), loc.getLongitude()));
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

    /**
     * 位置情報プロバイダのステータス変化をログに出力する（デバッグ用）
     * @param provider プロバイダ名
     * @param status ステータス
     * @param extras その他の情報を保持したバンドル
     * */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Other status values are ignored.
		switch(status) {
			case LocationProvider.OUT_OF_SERVICE:
		    	DebugLog.logVerbose("LocationListener.onStatusChanged", "Status:OUT_OF_SERVICE");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
		    	DebugLog.logVerbose("LocationListener.onStatusChanged", "Status:TEMPORARILY_UNAVAILABLE");
				break;
			case LocationProvider.AVAILABLE:
		    	DebugLog.logVerbose("LocationListener.onStatusChanged", "Status:AVAILABLE");
				break;
		}		
	}
	
	@Override
	public void onProviderDisabled(String provider) {		
	}

	private void loadUserMap(int loaderId) {
		if(mapModel != null) {
			// If startLoader returns false, loading stays false and the spinner is unchanged.
			if(mapModel.startLoader(loaderId, getArguments()) ) {
				loading = true;
				if (progressView != null) {
					progressView.setVisibility(View.VISIBLE);
				}	
			}		
		}
	}
	
	/**
	 * Asks for location use inside the app. OK stores 0 and then runs the same provider check as
	 * onResume, but without the mapView check and without resetting loaded when the provider is
	 * off.
	 */
	private void showLocationSettingDialog() {
		if(locationDialog == null) {
			locationDialog = MessageDialogFragment.newInstance(
					null,
					getString(R.string.app_location_setting_dialog_message),
					getString(R.string.app_location_setting_dialog_ok),
					getString(R.string.app_location_setting_dialog_cancel)
					);
			locationDialog.setListener(new MessageDialogFragment.MessageDialogListener() {
				@Override
				public void onPositive(MessageDialogFragment dialog, String tag) {	
					AppPreferences.setLocationAccess(JmlApplication.getAppContext(), 0);	
					if(locationManager != null) {
						if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) 
						{
							if(locationManager != null) {
								if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
									Toast.makeText(JmlApplication.getAppContext(), R.string.msg_forbid_gps, Toast.LENGTH_LONG).show();
								}
								locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, MapFragment.this);
							}						
							if(!loading && !loaded) 
							{
								if( mapId == -1L ) 
								{							
									loadUserMap(1);
								} else {
									loadUserMap(0);
								}
							}
						} else {
							// 端末の位置情報がOFFなので、設定を促すダイアログを表示
							if(googleMap != null) {
								googleMap.clear();
							}
							userMarker = null;
							showDeviceLocationDialog();							
						}
					}
					if(locationDialog != null) {
						locationDialog = null;
					}					
				}
				@Override
				public void onNegative(MessageDialogFragment dialog, String tag) {
					if(locationDialog != null) {
						locationDialog = null;
					}					
				} 				
			});
			// The tag lets the fragment manager tell this dialog apart from the device-settings
			// one.
			locationDialog.show(getFragmentManager(), "DIALOG_ID_LOCATION_SETTING_APP");
		}
	}
	
	/**
	 * Asks the user to turn on device location. OK opens the system location settings, and
	 * returning from them runs onResume, which checks the provider again.
	 */
	private void showDeviceLocationDialog() {
		if(deviceDialog == null) {
			deviceDialog = MessageDialogFragment.newInstance(
					null,
					getString(R.string.device_location_setting_dialog_message),
					getString(R.string.device_location_setting_dialog_ok),
					getString(R.string.device_location_setting_dialog_cancel)
					);
			deviceDialog.setListener(new MessageDialogFragment.MessageDialogListener() {
				@Override
				public void onPositive(MessageDialogFragment dialog, String tag) {	
					Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
					startActivity(intent);
					if(deviceDialog != null) {
						deviceDialog = null;
					}					
				}
				@Override
				public void onNegative(MessageDialogFragment dialog, String tag) {
					if(deviceDialog != null) {
						deviceDialog = null;
					}					
				} 				
			});
			deviceDialog.show(getFragmentManager(), "DIALOG_ID_LOCATION_SETTING_DEVICE");
		}
	}
}
