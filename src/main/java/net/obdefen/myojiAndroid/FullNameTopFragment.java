/*
 * Provides the entry screen for searching by full name, meaning surname plus given name, and links
 * to three ranking screens. onCreateView inflates the layout and wires four buttons and two text
 * fields. Pressing Enter in either field only hides the soft keyboard, so only the search button
 * starts a search. The search button reads and trims both fields, then either shows an alert or
 * swaps a FullNameSearchResultFragment into the R.id.fragment container with both names as
 * arguments. Every navigation replaces the same container and is put on the back stack, so Back
 * returns to this screen; onStart logs the screen to Firebase Analytics and onActivityCreated sets
 * the action bar title.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.obdefen.util.string.StringUtil;

public class FullNameTopFragment extends Fragment {
	
	private OnFragmentInteractionListener mListener;
	
	public FullNameTopFragment() {
	}
	
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Bundle args = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Tells the host activity that this fragment takes part in building the options menu.
		setHasOptionsMenu(true);
		// attachToRoot is false because the fragment manager inserts the returned view into
		// container itself; attaching here as well would add it twice.
		View view = inflater.inflate(R.layout.fullname_top, container, false);
		
        //検索実行時の処理
        ((Button)view.findViewById(R.id.searchButton)).setOnClickListener(searchListener);
        ((Button)view.findViewById(R.id.myojiNamaeAccessRankingButton)).setOnClickListener(myojiNamaeAccessRankingListener);
        ((Button)view.findViewById(R.id.myojiNamaeAccessRankingHalfYearButton)).setOnClickListener(myojiNamaeAccessRankingHalfYearListener);
        ((Button)view.findViewById(R.id.myojiNamaeRankingButton)).setOnClickListener(myojiNamaeRankingListener);
        
        ((EditText)view.findViewById(R.id.myojiKanjiText)).setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter is consumed, and returning true keeps the EditText
				// from handling Enter itself. The key-up and every other key return false, so
				// normal typing still works.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				    return true;
				}
				return false;
			}
        });
        
        ((EditText)view.findViewById(R.id.namaeText)).setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Same Enter handling as the surname field, so either field closes the keyboard
				// without starting a search.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				    return true;
				}
				return false;
			}
        });
		return view;
	}
	
    //Fragmentがデタッチされた時
   public void onDetach() {
	   super.onDetach();
	   // Drops the listener reference so that a detached fragment holds nothing from its former
	   // host.
	   mListener = null;
   }
   
    //Fragmentが表示された時
	public void onStart() {
	    super.onStart();
			try
			{
				// The screen name and the class override are both the simple class name. Any
				// exception is only printed, so a failure in analytics cannot stop the screen from
				// starting.
				FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

	}
	
	//Activityが起動した時
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getActionBar() returns the platform action bar, which is null when the activity has
		// none; the catch turns that NullPointerException into a printed trace.
		try
		{
			//アクションバーのタイトル変更
			(getActivity().getActionBar()).setTitle("同姓同名");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
    // 検索ボタンがタップされた時の処理
    View.OnClickListener searchListener = new OnClickListener() {
    	@Override
        public void onClick(View v) {
            // The keyboard is hidden before either branch, so it does not stay open over the alert
            // or over the result screen.
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // ソフトキーボードを隠すメソッド
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            String keyword1 = ((EditText)getView().findViewById(R.id.myojiKanjiText)).getText().toString();
            // Both values are trimmed with StringUtil.trimUni before the length check, so the
            // emptiness test runs on the trimmed text.
            keyword1 = StringUtil.trimUni(keyword1);
            String keyword2 = ((EditText)getView().findViewById(R.id.namaeText)).getText().toString();
            keyword2 = StringUtil.trimUni(keyword2);
            // Both names are required. For example, surname "佐藤" with an empty given name shows
            // the alert, and nothing is navigated.
            if (keyword1.length() == 0 || keyword2.length() == 0) {
                // A neutral button with a null listener only dismisses the dialog.
                new AlertDialog.Builder(getActivity())
                .setTitle("お知らせ")
                .setMessage("名字と名前を入力してください。")
                .setNeutralButton("OK", null)
                .show();
            } else {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Bundle bundle = new Bundle();
                // The result fragment receives the names under the keys "myojiKanji" and "namae",
                // and it must read the same keys from getArguments().
                bundle.putString("myojiKanji", keyword1);
                bundle.putString("namae", keyword2);
                FullNameSearchResultFragment fragment = new FullNameSearchResultFragment();
                fragment.setArguments(bundle);
                // replace swaps out whatever sits in R.id.fragment, and the tag lets
                // findFragmentByTag locate the result screen later.
                fragmentTransaction.replace(R.id.fragment, fragment, "FullNameSearchResultFragment");
                // addToBackStack(null) makes Back undo the replace, and this screen's view is then
                // created again through onCreateView.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        }
    };
    
    // 名字＋名前のアクセスランキングボタンがタップされた時の処理
    View.OnClickListener myojiNamaeAccessRankingListener = new OnClickListener() {
    	@Override
        public void onClick(View v) {
            // Opens the access ranking with no arguments, using the same replace-and-back-stack
            // pattern as the search.
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment, new MyojiNamaeAccessRankingFragment(), "MyojiNamaeAccessRankingFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };
    
    // 名字＋名前のアクセスランキング（半年）ボタンがタップされた時の処理
    View.OnClickListener myojiNamaeAccessRankingHalfYearListener = new OnClickListener() {
    	@Override
        public void onClick(View v) {
            // Same navigation as the other ranking buttons, but to the half-year access ranking.
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment, new MyojiNamaeAccessRankingHalfYearFragment(),"MyojiNamaeAccessRankingHalfYearFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };
    
    // 名字＋名前のランキングボタンがタップされた時の処理
    View.OnClickListener myojiNamaeRankingListener = new OnClickListener() {
    	@Override
        public void onClick(View v) {
            // Same navigation again, to the surname-plus-given-name ranking screen.
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment, new MyojiNamaeRankingFragment(), "MyojiNamaeRankingFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };

}
