/*
 * Builds a menu screen that lists 17 content sections and opens the chosen one in the
 * R.id.fragment container, with two native ad rows mixed into the list. onCreate creates two empty
 * FrameLayouts as ad slots and, unless the user is premium, starts two asynchronous AdMob loads.
 * Each load's callback inflates an ad view into its slot once an ad arrives. The list adapter
 * shows the slots at positions 3 and 18 and shifts every other position back onto the 17-entry
 * items list. The click listener applies the same shift, so both must change together. onDetach
 * destroys any loaded ads.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherFragment extends Fragment{
	
    private OnFragmentInteractionListener mListener;
    private ProgressDialog progressDialog;

    ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();


        // StrictModeの制限をすべて解除する
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Lifts every StrictMode check on the thread this runs on, which is the main thread during
        // onCreate.
        StrictMode.setThreadPolicy(policy);
		
		//　広告の場所のview生成
        adContainer1 = new FrameLayout(getActivity());
        adContainer2 = new FrameLayout(getActivity());
        
        // The containers exist before any ad loads, so the adapter always has a view for the two
        // ad rows; when isPremium is "1" no ads are requested and those rows stay empty frames.
        if (!((MyojiAndroidApplication) getActivity().getApplication()).isPremium.equals("1")) {
            // ads
            AdLoader adLoader = new AdLoader.Builder(getActivity(), "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_1")
            .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                //広告取得後の処理
                @Override
                public void onNativeAdLoaded(final NativeAd nativeAd) {
                    // The try also absorbs failures such as getContext() returning null when the
                    // ad arrives after the fragment has been detached.
                    try{
                        // A later ad for this slot first releases the one held before, so this
                        // slot keeps one live NativeAd until onDetach destroys it.
                        if (nativeAd1 != null) {
                            nativeAd1.destroy();
                        }
                        nativeAd1 = nativeAd;
                        
                        // 広告を表示する
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                        //表示
                        displayNativeAd(nativeAd, adView);
                        
                        if(adContainer1 != null){
                            adContainer1.addView(adView);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                //広告取得に失敗した場合
            }).withAdListener(new AdListener() {
                // Load failures are ignored, so the ad row simply remains an empty frame.
                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                }
            }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
            // loadAd returns at once; the listener above runs later when an ad is delivered.
            adLoader.loadAd(new AdRequest.Builder().build());
            
            
            // ads
            AdLoader adLoader2 = new AdLoader.Builder(getActivity(), "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_2")
            .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                //広告取得後の処理
                @Override
                public void onNativeAdLoaded(final NativeAd nativeAd) {
                    // Same handling as the first loader, but for nativeAd2 and adContainer2.
                    try{
                        if (nativeAd2 != null) {
                            nativeAd2.destroy();
                        }
                        nativeAd2 = nativeAd;
                        
                        // 広告を表示する
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                        //表示
                        displayNativeAd(nativeAd, adView);
                        
                        if(adContainer2 != null){
                            adContainer2.addView(adView);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                //広告取得に失敗した場合
            }).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                }
            }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
            adLoader2.loadAd(new AdRequest.Builder().build());
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.other, container, false);

		/* ListViewに表示するための配列を利用するのでタイトルを準備する */
        this.listView = (ListView)v.findViewById(R.id.listView);
        // Each entry maps "title" to the row label and "fragment" to the instance that opens on
        // tap; the fragments are built once here and the same instance is used on every tap of
        // that row.
        final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        
        Map<String, Object> item0 = new HashMap<String, Object>();
        item0.put("title", "閲覧履歴");
        item0.put("fragment", new HistoryFragment());
        items.add(item0);
        
        Map<String, Object> item1 = new HashMap<String, Object>();
        item1.put("title", "日別ランキング");
        item1.put("fragment", new MyojiAccessDailyFragment());
        items.add(item1);
        
        Map<String, Object> item2 = new HashMap<String, Object>();
        item2.put("title", "みんなの名字の由来");
        item2.put("fragment", new YuraiListFragment());
        items.add(item2);
        
        Map<String, Object> item3 = new HashMap<String, Object>();
        item3.put("title", "みんなの家紋のはなし");
        item3.put("fragment", new KamonYuraiListFragment());
        items.add(item3);
        
        Map<String, Object> item4 = new HashMap<String, Object>();
        item4.put("title", "珍しいレア名字ランキング");
        item4.put("fragment", new RareNameTopFragment());
        items.add(item4);
        
        Map<String, Object> item5 = new HashMap<String, Object>();
        item5.put("title", "名字コラム");
        item5.put("fragment", new MyojiColumnFragment());
        items.add(item5);
        
        Map<String, Object> item6 = new HashMap<String, Object>();
        item6.put("title", "月間ランキング");
        item6.put("fragment", new MyojiAccessMonthlyFragment());
        items.add(item6);
        
        Map<String, Object> item7 = new HashMap<String, Object>();
        item7.put("title", "年間・半期トレンドランキング");
        item7.put("fragment", new HalfYearAccessRankingFragment());
        items.add(item7);
        
        Map<String, Object> item8 = new HashMap<String, Object>();
        item8.put("title", "ベスト・オブ・名字");
        item8.put("fragment", new BestOfMyojiFragment());
        items.add(item8);
        
        Map<String, Object> item9 = new HashMap<String, Object>();
        item9.put("title", "本日誕生日の有名人");
        item9.put("fragment", new TodaysCelebrityFragment());
        items.add(item9);
        
        Map<String, Object> item10 = new HashMap<String, Object>();
        item10.put("title", "新着・更新・情報求む");
        item10.put("fragment", new NewWantedFragment());
        items.add(item10);
        
        Map<String, Object> item11 = new HashMap<String, Object>();
        item11.put("title", "名字伝言板");
        item11.put("fragment", new SnsThreadListFragment());
        items.add(item11);
        
        Map<String, Object> item12 = new HashMap<String, Object>();
        item12.put("title", "同姓同名検索・ランキング");
        item12.put("fragment", new FullNameTopFragment());
        items.add(item12);
        
        Map<String, Object> item13 = new HashMap<String, Object>();
        item13.put("title", "有名人年間・半期ランキング");
        item13.put("fragment", new CelebrityAccessHalfYearFragment());
        items.add(item13);
        
        Map<String, Object> item14 = new HashMap<String, Object>();
        item14.put("title", "有名人日別ランキング");
        item14.put("fragment", new CelebrityAccessDailyFragment());
        items.add(item14);
        
        Map<String, Object> item15 = new HashMap<String, Object>();
        item15.put("title", "名字の基礎知識");
        item15.put("fragment", new BasicKnowledgeFragment());
        items.add(item15);
        
        Map<String, Object> item16 = new HashMap<String, Object>();
        item16.put("title", "世界の名字ランキング");
        item16.put("fragment", new WorldRankingFragment());
        items.add(item16);
        
        final LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Adapterセット
        this.listView.setAdapter(new BaseAdapter(){
        	@Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Positions 3 and 18 are ad rows; every other position is mapped back to an index
                // into items.
                int startPosition = position;
                if (startPosition == 3) {
                    // A view can have only one parent, so the container is detached from any other
                    // parent before being returned; returning it to the same parent needs no
                    // detach.
                    if (adContainer1.getParent() != null && adContainer1.getParent() != parent) {
                        ((ViewGroup) adContainer1.getParent()).removeViewInLayout(adContainer1);
                    }
                    return adContainer1;
                } else if (startPosition == 18) {
                    if (adContainer2.getParent() != null && adContainer2.getParent() != parent) {
                        ((ViewGroup) adContainer2.getParent()).removeViewInLayout(adContainer2);
                    }
                    return adContainer2;
                }
                
                // Worked example: position 2 gives item 2, position 4 gives item 3, and position
                // 17 becomes 16, the last of the 17 items.
                if (startPosition > 3) {
                    startPosition--;
                }
                if (startPosition >= 17) {
                    startPosition = startPosition -1;
                }
                
            	Map<String, Object> item = null;
        		// A new row view is inflated on every call; convertView is not reused.
        		View view = layoutInflater.inflate(R.layout.other_list, null);
        		item = items.get(startPosition);
        		
        		TextView col1TextView = (TextView)view.findViewById(R.id.col1);
        		col1TextView.setText(item.get("title").toString());
                
                return view;
            }
               
            @Override
            public Object getItem(int position) {
                // Returns the list position itself, not the map, so callers cannot get an entry
                // through getItem.
                return position;
            }
               
            @Override
            public int getCount() {
                // 広告を表示する分をプラス
                if (items.size() <= 3) {
                    return items.size();
                } else if (items.size() < 17) {
                    return items.size() + 1;
                } else {
                    return items.size() + 2;
                }
            }
               
            @Override
            public long getItemId(int position) {
                return position;
            }
        });
        
        this.listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
                // 広告を表示する欄はタップしても何もしない
                if (index == 3) {
                    return;
                } else if (index == 18) {
                    return;
                }
                
                // Same position-to-item shift as getView; the two must stay in step or a row would
                // open a different section from the title it shows.
                int startPosition = index;
                if (startPosition > 3) {
                    startPosition--;
                }
                if (startPosition >= 17) {
                    startPosition = startPosition -1;
                }
				
		        FragmentTransaction ft = getFragmentManager().beginTransaction();
		        Fragment fragment = (Fragment) items.get(startPosition).get("fragment");
		        // The fragment's simple class name serves as the transaction tag, and the back
		        // stack entry lets Back return to this menu.
		        ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
		        ft.addToBackStack(null);
		        ft.commit();
			}
		});

		return v;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		
		// Releases whichever native ads were loaded; a slot whose ad never arrived is still null
		// and is skipped.
		if (nativeAd1 != null) {
            nativeAd1.destroy();
        }
        if (nativeAd2 != null) {
            nativeAd2.destroy();
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
        // Reports this screen to Firebase Analytics under the class's simple name; failures are
        // printed and ignored.
        try{
    		// Google Analytics用
    		FirebaseAnalytics mAnalytics = FirebaseAnalytics.getInstance(getActivity());
    		mAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getActionBar() can be null when the activity has no framework action bar; the catch
		// covers that case.
		try{
			// タイトル
	        ActionBar actionBar = getActivity().getActionBar();
	        actionBar.setTitle("その他");
		}catch(Exception e){
			e.printStackTrace();
		}
    }
	
	public interface OnFragmentInteractionListener {
	    public void onFragmentInteraction(Uri uri);
	}
	
	private static final String[] FROM = {
		"title"
	};
	private static final int[] TO = { R.id.col1 };
	
	FrameLayout adContainer1;
	FrameLayout adContainer2;
    NativeAd nativeAd1;
    NativeAd nativeAd2;
    
    /**
     * Fills the headline, body and call-to-action views from the ad and registers each, along with
     * the media view, with the NativeAdView. setNativeAd comes last, so the ad is bound to views
     * that are already registered.
     */
    private void displayNativeAd(NativeAd nativeAd, NativeAdView adView) {
        MediaView mediaView = (MediaView) adView.findViewById(R.id.mediaView);
        adView.setMediaView(mediaView);

        TextView headlineView = (TextView) adView.findViewById(R.id.headlineTextView);
        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);

        TextView bodyView = (TextView) adView.findViewById(R.id.bodyTextView);
        bodyView.setText(nativeAd.getBody());
        adView.setBodyView(bodyView);

        Button buttonView = (Button) adView.findViewById(R.id.button);
        buttonView.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(buttonView);

        adView.setNativeAd(nativeAd);
    }
}
