/*
 * Shows the user's surname viewing history from the local SQLite store in pages. For non-premium
 * users it also shows two native ad slots and an interstitial. onCreate starts loading both native
 * ads into the containers view1 and view2 and requests an interstitial. onStart calls getHistory,
 * which queries the current page, rebuilds the list with rows and the ad containers at positions 3
 * and 21, and sets the paging buttons and title, then shows any loaded interstitial after one
 * second. The paging buttons shift the shared page counter and redraw; tapping a row opens
 * SearchResultFragment, and a confirmed long press deletes the entry and redraws.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HistoryFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    
    /**
     * Set in the load callback and cleared when the user dismisses the ad, so each successful load
     * is shown at most once. It stays null for premium users or after a failed load.
     */
    private InterstitialAd interstitial;
    /**
     * The native ads currently bound into view1 and view2; each is destroyed before a newer load
     * replaces it, and again in onDetach.
     */
    NativeAd nativeAd1, nativeAd2;

    SqliteUserData sqliteUserData;
    /**
     * Rows of the current page. Row listeners read this field when tapped, so they index whatever
     * list the latest getHistory call stored.
     */
    List<Map<String, Object>> historyList;
    
    /**
     * One-based page number passed to getMyojiHistory; the buttons change it by one, and
     * getHistory disables the previous button whenever it draws page 1.
     */
    int page =1;
    
    /**
     * Created once, so an ad that finishes loading after the list is drawn still appears inside a
     * container already placed in the list. getHistory moves these containers between rebuilds
     * instead of recreating them.
     */
    FrameLayout view1, view2;
    
    /**
     * The containers are built before any ad is requested because the load callbacks add views
     * into them. Every ad request is skipped when the application's isPremium flag equals "1".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());
        view1 = new FrameLayout(getActivity());
        view2 = new FrameLayout(getActivity());
//        　広告
        if (!((MyojiAndroidApplication)getActivity().getApplication()).isPremium.equals("1")){
            // Each load destroys the slot's previous ad, binds the new one into a freshly inflated
            // NativeAdView and appends it to view1. A failed load is ignored and leaves the
            // container empty.
            AdLoader.Builder builder1 = new AdLoader.Builder(getActivity(), "AD_UNIT_ID_NATIVE_1");
            AdLoader adLoader1 = builder1.forNativeAd(
                    new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd ad){
                            try{
                                if (nativeAd1 != null) {
                                    nativeAd1.destroy();
                                }
                                nativeAd1 = ad;
                                
                                // A failure here, such as getContext returning null after the
                                // fragment has left its activity, is caught and logged.
                                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView newNativeAdView = (NativeAdView)inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(ad, newNativeAdView);
                                if (view1 != null) view1.addView(newNativeAdView);
    
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
        
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            // Methods in the NativeAdOptions.Builder class can be
                            // used here to specify individual options settings.
                            .build())
                    .build();
            adLoader1.loadAd(new AdRequest.Builder().build());

            // Same flow as the first slot but fills view2, which getHistory places at child
            // position 21.
            AdLoader.Builder builder2 = new AdLoader.Builder(getActivity(), "AD_UNIT_ID_NATIVE_2");
            AdLoader adLoader2 = builder2.forNativeAd(
                    new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd ad){
                            try{
                                if (nativeAd2 != null) {
                                    nativeAd2.destroy();
                                }
                                nativeAd2 = ad;
                                
                                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView newNativeAdView = (NativeAdView)inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(ad, newNativeAdView);
                                if (view2 != null) view2.addView(newNativeAdView);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
        
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            // Methods in the NativeAdOptions.Builder class can be
                            // used here to specify individual options settings.
                            .build())
                    .build();
            adLoader2.loadAd(new AdRequest.Builder().build());
        }
//        広告　ここまで
        if (!((MyojiAndroidApplication)getActivity().getApplication()).isPremium.equals("1")){        //プレミアム会員でない場合のみ
//        インタースティシャル広告
            loadInterstitial();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.history, container, false);

        Button nextButton = (Button)view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextSearchListener);
        Button previousButton = (Button)view.findViewById(R.id.previousButton);
        previousButton.setOnClickListener(previousSearchListener);

        return view;
    }

    /**
     * Releases both native ads when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if (nativeAd1 != null) nativeAd1.destroy();
        if (nativeAd2 != null) nativeAd2.destroy();
    }

    /**
     * Runs on every start, including a return from SearchResultFragment through the back stack, so
     * the list is re-queried and redrawn each time. The isAdded check skips the work when the
     * fragment has no activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if (!isAdded())return;
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
            getHistory();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * getHistory later replaces this title with one that includes the page number, once it draws a
     * non-empty page.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle("閲覧履歴");
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Requests one interstitial and stores it with a callback that clears the field on dismissal.
     * A failure leaves the field null, and only onCreate calls this in the class, so no further
     * interstitial appears until the fragment is created again.
     */
    public void loadInterstitial(){
        AdRequest adRequest = new AdRequest.Builder().build();
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

            @Override
            public void onAdDismissedFullScreenContent() {
                interstitial = null;
            }
        };
        InterstitialAd.load(getActivity(), "AD_UNIT_ID_INTERSTITIAL", adRequest
            , new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd loadedInterstitial) {
                    interstitial = loadedInterstitial;
                    interstitial.setFullScreenContentCallback(fullScreenContentCallback);
                }
                
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                }
            });
    }
    
//    インタースティシャルの表示
    public void showInterstitial(){
        if (interstitial != null) {
            interstitial.show(getActivity());
        }
    }

    /**
     * Next is enabled only after a page of 50 rows, so this advances only from a full page.
     */
    OnClickListener nextSearchListener = new OnClickListener() {
        public void onClick(View v) {
            page++;
            getHistory();
        }
    };
    OnClickListener previousSearchListener = new OnClickListener() {
        public void onClick(View v) {
            page--;
            getHistory();
        }
    };

    /**
     * An empty or null result clears the list and shows a "no history" dialog, leaving the buttons
     * and title as they were. Otherwise every row and ad slot is rebuilt from scratch. Any
     * exception, such as getView returning null, is caught and logged, which leaves the list
     * partly or wholly as it was.
     */
    void getHistory(){
        try {
            historyList = sqliteUserData.getMyojiHistory(page);
            if (historyList == null || historyList.isEmpty()) {
                if (getView() != null) {
                    LinearLayout emptyLayout = getView().findViewById(R.id.linearLayout);
                    emptyLayout.removeAllViews();
                }
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("閲覧履歴")
                            .setMessage("閲覧履歴がありません")
                            .setNeutralButton("OK", null)
                            .show();
                }
                return;
            }

            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            float dencity = metrics.density;

            LinearLayout linearLayout = getView().findViewById(R.id.linearLayout);
            // The ad containers are among the removed children, so this also detaches them before
            // they are added again.
            linearLayout.removeAllViews();
            int listCount = historyList.size();
            // 広告の行の分をプラス
            if (listCount > 3) listCount++;
            if (listCount > 21) listCount++;
            for (int i = 0; i < listCount; i++) {
                if (i == 3) {     //indexが3の時はAdviewを表示
//                    広告本体
                    ViewGroup parent1 = (ViewGroup) view1.getParent();
                    // A view can have only one parent and addView throws otherwise, for instance
                    // while the container is still attached to the list of an earlier view
                    // hierarchy.
                    if (parent1 != null) {
                        parent1.removeView(view1);
                    }
                    linearLayout.addView(view1);
                } else if (i == 21) {
//                    広告本体
                    ViewGroup parent2 = (ViewGroup) view2.getParent();
                    if (parent2 != null) {
                        parent2.removeView(view2);
                    }
                    linearLayout.addView(view2);
                } else {
                    // index into the history list, skipping the ad slots
                    int index = i;
                    // Maps a position back to a row by removing the ad slots before it. Position 4
                    // gives row 3 and position 20 gives row 19, while position 22 becomes 21 and
                    // then 20. The second test uses 20 because index is already reduced by one.
                    if (index > 3) index--;
                    if (index >= 20) index--;
                    View view = layoutInflater.inflate(R.layout.history_list, null);
                    Map<String, Object> history = historyList.get(index);

                    TextView myojiTextView = (TextView) view.findViewById(R.id.myojiTextView);
                    TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);

                    myojiTextView.setText(history.get("myoji").toString());
                    // historyDate holds seconds, so multiplying by 1000 gives the milliseconds
                    // Date expects. A value that does not parse as a long throws, and the rest of
                    // the redraw is skipped.
                    Date date = new Date(Long.parseLong(history.get("historyDate").toString()) * 1000);
                    dateTextView.setText("閲覧日: " + new SimpleDateFormat("yyyy年M月d日").format(date));

                    // An effectively final copy the anonymous listeners can capture; they look the
                    // row up in historyList only when tapped.
                    int positionF = index;      //変数の重複回避

                    // The back stack entry lets the user return here, where onStart redraws the
                    // list.
                    view.setOnClickListener(new OnClickListener() {
                        public void onClick(View view) {
                            String myojiKanji = historyList.get(positionF).get("myoji").toString();
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            Fragment fragment = null;
                            Bundle bundle = new Bundle();
                            bundle.putString("myojiKanji", myojiKanji);
                            fragment = new SearchResultFragment();
                            fragment.setArguments(bundle);
                            ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    });
                    // On confirmation the entry is deleted by its historyId and the same page is
                    // redrawn. Returning true consumes the long press so the click listener does
                    // not also fire.
                    view.setOnLongClickListener(new OnLongClickListener() {
                        public boolean onLongClick(View view) {
                            final Map<String, Object> m = historyList.get(positionF);
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("履歴削除")
                                    .setMessage("履歴から" + m.get("myoji").toString() + "を削除します。よろしいですか？")
                                    .setPositiveButton("削除する", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            int historyId = Integer.parseInt(m.get("historyId").toString());
                                            sqliteUserData.deleteMyojiHistory(historyId);
                                            getHistory();
                                        }
                                    })
                                    .setNegativeButton("キャンセル", null)
                                    .show();
                            return true;
                        }
                    });

                    linearLayout.addView(view);
                }
            }

            Button previousButton = (Button) getView().findViewById(R.id.previousButton);
            Button nextButton = (Button) getView().findViewById(R.id.nextButton);
            if (page != 1) {
                previousButton.setEnabled(true);
            } else {
                previousButton.setEnabled(false);
            }
            // Exactly 50 rows is treated as a full page that may have a successor; fewer rows mark
            // the last page.
            if (historyList.size() == 50) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle("閲覧履歴(" + page + "ページ)");

            // Waits one second after the list is drawn, then shows the interstitial if one is
            // loaded. Because dismissal clears the field, later redraws show nothing more.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (interstitial != null) {
                        showInterstitial();
                    }
                }
            }, 1000L);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
//  ネイティブ広告を表示する
    private void displayNativeAd(
            NativeAd nativeAd,
            NativeAdView adView) {
        // Each asset view is registered with the NativeAdView so the SDK can attribute clicks on
        // it, and the MediaView renders the ad's media itself.
        adView.setMediaView((MediaView) adView.findViewById(R.id.mediaView));

        // Set other ad assets.
        TextView headline = (TextView)adView.findViewById(R.id.headlineTextView);
        headline.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headline);

        TextView body = (TextView)adView.findViewById(R.id.bodyTextView);
        body.setText(nativeAd.getBody());
        adView.setBodyView(body);

        Button callToAction = adView.findViewById(R.id.button);
        callToAction.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(callToAction);

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
