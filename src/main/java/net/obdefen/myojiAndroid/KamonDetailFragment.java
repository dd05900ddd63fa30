/*
 * Shows the details of one family crest (kamon), named by the fragment argument, and offers ways
 * to share it. onStart shows a spinner and starts run on a worker thread, which stores the raw
 * JSON reply from doGet in str and signals handler. The handler runs on the main thread: it parses
 * the reply with parseJSON, which also sets the shared kamonId field, then builds the description,
 * story, famous-house and SNS views and dismisses the spinner. For non-premium users,
 * getButtonLink fetches a banner page in the background and shows one random banner. The share
 * menu either sends a text link or, through shareInstagram and shareInstagramImage, saves the
 * crest image and sends that.
 */
package net.obdefen.myojiAndroid;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;


public class KamonDetailFragment extends Fragment implements Runnable
{
	/**
	 * Key under which the crest name arrives in the fragment arguments; the same key is used when
	 * saving instance state.
	 */
	private static final String ARG_PARAM1 = "kamonName";
	private String kamonName;
	private OnFragmentInteractionListener mListener;

	private ProgressDialog progressDialog;
	/**
	 * Raw reply written by the worker thread in run and read by handler after the message is sent;
	 * it is null when doGet fails.
	 */
	String str;
	String yuraiStr;
	SqliteData sqliteData;
	/**
	 * Stays "0" until parseJSON stores the server's KAMONID. The button listeners and
	 * shareInstagram read it when they run, so a tap before the data has loaded passes "0".
	 */
	String kamonId="0";
	/**
	 * Indexed by the numeric prefectureId of each story entry. Index 0 is the selection prompt,
	 * and 1 to 47 are the prefectures in their standard order. An id outside 0 to 47 throws, and
	 * handleMessage's outer catch stops the rest of the rendering.
	 */
	private String[] prefectureStrings = {"都道府県を選択してください","北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県","茨城県","栃木県","群馬県","埼玉県","千葉県","東京都","神奈川県","新潟県","富山県","石川県","福井県","山梨県","長野県","岐阜県","静岡県","愛知県","三重県","滋賀県","京都府","大阪府","兵庫県","奈良県","和歌山県","鳥取県","島根県","岡山県","広島県","山口県","徳島県","香川県","愛媛県","高知県","福岡県","佐賀県","長崎県","熊本県","大分県","宮崎県","鹿児島県","沖縄県"};

	public KamonDetailFragment() {}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without arguments kamonName stays null, and the request, title and share text are all
		// built from that null value.
		if(getArguments()!=null)
		{
			kamonName = getArguments().getString(ARG_PARAM1);
		}
	}

	public void onSaveInstanceState(Bundle outState)
	{
		if(kamonName!=null)
		{
			outState.putString(ARG_PARAM1, kamonName);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment's share menu.
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.kamon_detail, container, false);

		ImageButton kamonOmamoriImageButton = (ImageButton)view.findViewById(R.id.kamonOmamoriImageButton);
		kamonOmamoriImageButton.setOnClickListener(kamonOmamoriButtonListener);

		ImageButton myojiOmamoriImageButton = (ImageButton)view.findViewById(R.id.myojiOmamoriImageButton);
		myojiOmamoriImageButton.setOnClickListener(myojiOmamoriButtonListener);

		ImageButton sengokuOmamoriImageButton = (ImageButton)view.findViewById(R.id.sengokuOmamoriImageButton);
		sengokuOmamoriImageButton.setOnClickListener(sengokuOmamoriButtonListener);

		ImageButton yuraiPostButton = (ImageButton)view.findViewById(R.id.yuraiPostButton);
		yuraiPostButton.setOnClickListener(yuraiPostButtonListener);

		Button myojiSengokuButton = (Button)view.findViewById(R.id.myojiSengokuButton);
		myojiSengokuButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);//キーボード非表示

				// getApplicationInfo serves only as an installed check: it throws
				// NameNotFoundException when the package is absent, and the catch then offers the
				// store page instead of launching the app.
				PackageManager packageManager = getActivity().getPackageManager();
				try{
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo("net.obdefen.myojiSengoku3", 0);//名字戦国3
					Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiSengoku3");//名字戦国3
					// NEW_TASK together with MULTIPLE_TASK starts the other app in a separate task
					// rather than on top of this activity's stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				}
				catch(NameNotFoundException e)
				{
					confirmMarketMyojiSengoku3();//名字戦国3
				}
			}
		});

		Button familyTreeAMButton = (Button)view.findViewById(R.id.familyTreeAMButton);
		familyTreeAMButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);//キーボード非表示

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://myoji-yurai.net/familyTree/applicationManage/"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}
		});

		LinearLayout kamonBasicKnowledgeLinearLayout = (LinearLayout)view.findViewById(R.id.kamonBasicKnowledgeLinearLayout);
		kamonBasicKnowledgeLinearLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The transaction is added to the back stack, so Back returns to this detail
				// screen. The crest-detail rows and the banner routes below follow the same
				// pattern.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				KamonBasicKnowledgeFragment fragment = new KamonBasicKnowledgeFragment();
				transaction.replace(R.id.fragment, fragment, "KamonBasicKnowledgeFragment");
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		return view;
	}

	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			// onStart can run while the fragment is detached, and getActivity would then be null
			// for the dialog and the analytics call.
			if(!isAdded()) return;
			FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());//Firebase

			// A new dialog and a new fetch are made on every onStart. The handler's finally block
			// dismisses the dialog whether rendering succeeds or not. Cancelling it by Back does
			// not stop the worker thread.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);	//くるくる
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// run performs the blocking HTTP call on this thread, because network access is not
			// allowed on the main thread.
			Thread thread = new Thread(this);
			thread.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try
		{
			// The title is set before the premium check, so an exception here also skips the
			// banner load.
			getActivity().getActionBar().setTitle("家紋検索結果");

			// Banners are fetched only when the application's isPremium flag is exactly "0".
			if(((MyojiAndroidApplication)getActivity().getApplication()).isPremium.equals("0"))
			{
				getButtonLink();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Links the storage permission request made from the share dialog to the result callback
	 * below.
	 */
	static final int REQUEST_CODE = 1;
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		if(requestCode==REQUEST_CODE)
		{
			// Only one permission is requested, so only the first result is checked. A denial, or
			// a cancelled request with an empty array, does nothing.
			if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
			{
				shareInstagram();// パーミッションを取得したら行う処理
			}
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clearing first drops any items already added by the activity or by other fragments, so
		// only the share menu is shown.
		menu.clear();
		inflater.inflate(R.menu.menu_share, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * オプションメニュー選択時に呼ばれる
	 *
	 * @param item MenuItemオブジェクト
	 * @return 処理結果
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.menu_share)//共有ボタン
		{
			try
			{
				// Index 0 shares a text link to the crest page, and index 1 shares the crest
				// image. The click handler branches on which.
				final CharSequence[] items = {"家紋情報を共有", "画像を共有"};
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("共有")
						.setItems(items, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									FragmentTransaction transaction = getFragmentManager().beginTransaction();

									if(which==0)
									{
										// The name is percent-encoded as UTF-8 for the query
										// string, while the subject keeps the raw name for
										// display.
										String url = "https://kamon.myoji-yurai.net/kamonDetail.htm?kamonName="+ URLEncoder.encode(kamonName,"UTF-8");
										String subject = "【名字由来net】家紋「"+kamonName+"」の情報はこちら！";
										String text = subject + " " + url;

										//ダイアログ表示
										ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());//ダイアログ用
										builder.setChooserTitle("共有");//ダイアログ用
										builder.setSubject(subject);//ダイアログ用
										builder.setText(text);//ダイアログ用
										builder.setType("text/plain");//ダイアログ用
										builder.startChooser();//ダイアログ用
									}
									else if(which==1)
									{
										if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)// 権限を取得しているかの確認(Android 10(Q)未満の場合のみ権限取得が必要)
										{
											// The rationale flag is true after an earlier denial.
											// In that case the user is sent to this app's settings
											// page instead of being asked again. Otherwise, on the
											// first request or after "don't ask again", the system
											// prompt is used.
											if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE))// 過去に権限取得ダイアログで拒否された際の処理
											{
												new AlertDialog.Builder(getActivity())
														.setTitle("お知らせ")
														.setMessage("ストレージへのアクセスを許可してください")
														.setNegativeButton("キャンセル", null)
														.setPositiveButton("OK", new DialogInterface.OnClickListener()
														{
															@Override
															public void onClick(DialogInterface dialogInterface, int i)
															{
																Intent intent = new Intent();
																intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
																intent.setData(Uri.parse("package:"+getActivity().getPackageName()));
																startActivity(intent);
															}
														})
														.show();
											}
											else
											{
												// The result comes back in
												// onRequestPermissionsResult, which calls
												// shareInstagram only if the permission was granted.
												requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);// ストレージへのアクセス権取得リクエスト
											}
										}
										else
										{
											// Reached on Android 10 or later, or when the
											// permission is already held. The MediaStore path used
											// there needs no storage permission.
											shareInstagram();
										}
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						})
						.setCancelable(true);
				builder.create().show();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void run()
	{
		// str is assigned before the message is sent. Passing through the handler's queue makes
		// the value visible to handleMessage on the main thread.
		str = doGet(kamonName);
		handler.sendEmptyMessage(0);
	}

	/**
	 * The Handler binds to the looper of the thread that creates the fragment, normally the main
	 * thread, so handleMessage may touch views.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			try
			{
				// A null, empty or literal "fail" reply skips all content rendering. Control still
				// falls through to the SNS WebView and to the finally block that closes the
				// spinner.
				if(str!=null&&str.length()!=0&&!str.equals("fail"))
				{
					final NumberFormat formatter = NumberFormat.getNumberInstance();
					// parseJSON returns whatever it had stored before a JSONException. A missing
					// key then makes a get(...).toString() call below throw, and the outer catch
					// stops the rendering.
					Map map = parseJSON(str);

					//家紋名
					TextView kamonNameTextView = (TextView)getView().findViewById(R.id.kamonNameTextView);
					kamonNameTextView.setText(map.get("kamonName").toString());

					//家紋画像
					UrlImageView kamonImageView = (UrlImageView)getView().findViewById(R.id.kamonImageView);
					// A bad image URL is swallowed here, so the text sections still render.
					try
					{
						kamonImageView.setImageUrl("https://"+getText(R.string.serverUrl)+"/images/kamon/"+map.get("kamonId").toString()+".png");
					}
					catch(Exception e)
					{}

					LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					//詳細
					LinearLayout kamonDetailLinearLayout = (LinearLayout)getView().findViewById(R.id.kamonDetailLinearLayout);
					// The containers are cleared first, so a second onStart in the same view
					// rebuilds the rows instead of appending duplicates.
					kamonDetailLinearLayout.removeAllViews();
					final List l = (List)map.get("KAMONDETAIL");
					final ListIterator lit = l.listIterator();
					while(lit.hasNext())
					{
						final int position = lit.nextIndex();
						View view = inflater.inflate(R.layout.kamon_detail_list, null);
						TextView kamonDetailTextView = (TextView)view.findViewById(R.id.textView);

						final Map detailMap = (Map)lit.next();
						// Each row shows the detail name in brackets, a blank line, then the
						// description. For example, name "X" and text "Y" display as "【X】\n\nY".
						kamonDetailTextView.setText("【"+detailMap.get("KAMONDETAILNAME").toString()+"】"+"\n\n"+detailMap.get("KAMONDESCRIPTION").toString());

						view.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Tapping a description row opens a crest search that uses the
								// detail name as the keyword.
								FragmentTransaction transaction = getFragmentManager().beginTransaction();
								Bundle bundle = new Bundle();
								bundle.putString("keyword", detailMap.get("KAMONDETAILNAME").toString());
								KamonSearchResultFragment fragment = new KamonSearchResultFragment();
								fragment.setArguments(bundle);
								transaction.replace(R.id.fragment, fragment, "KamonSearchResultFragment");
								transaction.addToBackStack(null);
								transaction.commit();
							}
						});

						kamonDetailLinearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					}

					//由来
					LinearLayout yuraiListLinearLayout = (LinearLayout)getView().findViewById(R.id.yuraiListLinearLayout);
					yuraiListLinearLayout.removeAllViews();
					final List l2 = (List)map.get("yuraiList");
					final ListIterator lit2 = l2.listIterator();
					while(lit2.hasNext())
					{
						final int position = lit2.nextIndex();
						View view = inflater.inflate(R.layout.yurai_list_list, null);
						TextView yuraiTextView = (TextView)view.findViewById(R.id.yuraiTextView);
						TextView yuraiInfoTextView = (TextView)view.findViewById(R.id.yuraiInfoTextView);

						Map yuraiMap = (Map)lit2.next();
						String prefectureId = yuraiMap.get("prefectureId").toString();
						// For example, prefectureId "13" selects the thirteenth entry after the
						// prompt, the capital prefecture. A non-numeric id makes parseInt throw.
						yuraiTextView.setText("【名字	】"+yuraiMap.get("myoji").toString()+"\n【都道府県】"+prefectureStrings[Integer.parseInt(prefectureId)]+"\n\n"+yuraiMap.get("comment").toString());
						yuraiInfoTextView.setText(yuraiMap.get("yuraiInfo").toString());

						view.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Reads the surname through the captured position in l2. This
								// resolves to the same entry as yuraiMap for that row.
								String myoji = ((Map)(l2.get(position))).get("myoji").toString();
								FragmentTransaction transaction = getFragmentManager().beginTransaction();
								Bundle bundle = new Bundle();
								bundle.putString("myojiKanji", myoji);
								SearchResultFragment fragment = new SearchResultFragment();
								fragment.setArguments(bundle);
								transaction.replace(R.id.fragment, fragment, "SearchResultFragment");
								transaction.addToBackStack(null);
								transaction.commit();
							}
						});

						yuraiListLinearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					}

					// When there are no stories, a single placeholder row is added, and it has no
					// click listener.
					if(l2.size()==0)
					{
						View view = inflater.inflate(R.layout.yurai_list_list, null);
						TextView yuraiTextView = (TextView)view.findViewById(R.id.yuraiTextView);
						yuraiTextView.setText("まだみんなの家紋のはなしが登録されていません。");
						yuraiListLinearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					}

					//著名な家
					if(map.get("famous")!=null&&map.get("famous").toString().length()!=0)
					{
						View famousLinearLayout = getView().findViewById(R.id.famousLinearLayout);
						famousLinearLayout.setVisibility(View.VISIBLE);

						final String famous = map.get("famous").toString();
						// String.split drops trailing empty strings, so "A,B," gives two rows,
						// "A家" and "B家". An empty middle item, as in "A,,B", still produces a row
						// showing only "家".
						String[] myojiList = famous.split(",");

						LinearLayout famousListLinearLayout = (LinearLayout)getView().findViewById(R.id.famousListLinearLayout);
						famousListLinearLayout.removeAllViews();

						for(int i=0;i<myojiList.length;i++)
						{
							View view = inflater.inflate(R.layout.famous_myoji_list, null);
							TextView col1TextView = (TextView)view.findViewById(R.id.col1);

							final String myoji = myojiList[i];
							col1TextView.setText(myojiList[i]+"家");

							view.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									FragmentTransaction transaction = getFragmentManager().beginTransaction();
									Bundle bundle = new Bundle();
									bundle.putString("myojiKanji", myoji);
									SearchResultFragment fragment = new SearchResultFragment();
									fragment.setArguments(bundle);
									transaction.replace(R.id.fragment, fragment, "SearchResultFragment");
									transaction.addToBackStack(null);
									transaction.commit();
								}
							});

							famousListLinearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						}
					}
				}

				//SNSリンク
				WebView snsWebView = (WebView)getView().findViewById(R.id.snsWebView);
				// The SNS block needs only kamonName, so it loads even when the detail fetch
				// failed. URLEncoder always supports UTF-8, so the empty fallback is not used in
				// practice.
				String encodedKamonName = "";
				try
				{
					encodedKamonName = URLEncoder.encode(kamonName,"UTF-8");
				}
				catch(UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				// Scripts in the embedded page may run and open windows. A WebChromeClient is
				// attached so the WebView has a client for those requests.
				snsWebView.getSettings().setJavaScriptEnabled(true);
				snsWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				snsWebView.getSettings().setLoadWithOverviewMode(true);
				snsWebView.setWebChromeClient(new WebChromeClient() {});
				snsWebView.loadUrl("https://"+getText(R.string.serverUrl)+"/mapp/kamonDetailSns.htm?kamonName="+encodedKamonName);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The null and isShowing checks cover the case where the user has already
				// cancelled the spinner.
				if(progressDialog!=null&&progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}
		}
	};

	View.OnClickListener yuraiPostButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view /* 選択されたボタンの情報 */)
		{
			// Login state is taken from shared preferences. Posting is allowed only when both the
			// email and the hashed password are non-empty.
			SharedPreferences settings = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
			String email = settings.getString(getText(R.string.email).toString(), "");
			String hashedPassword = settings.getString(getText(R.string.hashedPassword).toString(), "");
			if(email.length()==0||hashedPassword.length()==0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("みんなの家紋のはなし")
						.setMessage("「みんなの家紋のはなし」に投稿するには、名字由来net無料会員またはプレミアム・Pro会員登録が必要です。\n登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
						.setPositiveButton("ログイン画面へ", new NoLoginListener())
						.setNeutralButton("新規登録", new NoLoginListener())
						.setNegativeButton("キャンセル", null)
						.show();
			}
			else
			{
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				Bundle bundle = new Bundle();
				// Passes the current kamonId, which is still "0" if the details have not loaded
				// yet.
				bundle.putString("kamonId", kamonId);
				bundle.putString("kamonName", kamonName);
				PostKamonYuraiFragment fragment = new PostKamonYuraiFragment();
				fragment.setArguments(bundle);
				transaction.replace(R.id.fragment, fragment, "PostKamonYuraiFragment");
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}
	};

	/**
	 * Handles the login prompt: the positive button opens the login/preferences screen and the
	 * neutral button opens registration. The negative button has a null listener, so it never
	 * reaches this class.
	 */
	public class NoLoginListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			switch(which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					transaction.replace(R.id.fragment, new PreferenceFragment(), "PreferenceFragment");
					transaction.addToBackStack(null);
					transaction.commit();
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					transaction.replace(R.id.fragment, new UserRegistSelectFragment(), "UserRegistSelectFragment");
					transaction.addToBackStack(null);
					transaction.commit();
					break;
			}
		}
	}

	View.OnClickListener referenceButtonListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			//Firebase
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "KamonDetailReference");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Button");
			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://myoji-yurai.net/referenceDownload.htm"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		}
	};

	View.OnClickListener kamonOmamoriButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view /* 選択されたボタンの情報 */)
		{
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			Bundle bundle = new Bundle();
			// The amulet guide receives the crest id, which is "0" until the details have loaded.
			bundle.putString("kamonId", kamonId);
			HowToUseOmamoriFragment fragment = new HowToUseOmamoriFragment();
			fragment.setArguments(bundle);
			transaction.replace(R.id.fragment, fragment, "HowToUseOmamoriFragment");
			transaction.addToBackStack(null);
			transaction.commit();
		}
	};

	View.OnClickListener myojiOmamoriButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view /* 選択されたボタンの情報 */)
		{
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			HowToUseMyojiOmamoriFragment fragment = new HowToUseMyojiOmamoriFragment();
			transaction.replace(R.id.fragment, fragment, "HowToUseMyojiOmamoriFragment");
			transaction.addToBackStack(null);
			transaction.commit();
		}
	};

	View.OnClickListener sengokuOmamoriButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view /* 選択されたボタンの情報 */)
		{
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			HowToUseSengokuOmamoriFragment fragment = new HowToUseSengokuOmamoriFragment();
			transaction.replace(R.id.fragment, fragment, "HowToUseSengokuOmamoriFragment");
			transaction.addToBackStack(null);
			transaction.commit();
		}
	};

	View.OnClickListener yuraiTextViewListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
		}
	};

	public String doGet(String kamonName)
	{
		// The name is added as a form-encoded UTF-8 query parameter, so spaces and non-ASCII
		// characters are escaped. A non-200 status is turned into an exception, so every failure
		// path returns null to run.
		String url = "https://"+getText(R.string.serverUrl)+"/mapp/kamonDetailJSON.htm?";
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("kamonName", this.kamonName));
			String paramStr = URLEncodedUtils.format(params, "UTF-8");
			HttpGet get = new HttpGet(url+paramStr);
			// Every request sends this client header so the server can recognise calls from the
			// app.
			get.setHeader("ClientName", "myojiAndroid");
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse res = client.execute(get);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				HttpEntity entity = res.getEntity();
				return EntityUtils.toString(entity, "UTF-8");
			}
			else
			{
				throw new Exception("");
			}
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public Map<String, Object> parseJSON(String json)
	{
		Map<String, Object> map = new HashMap<String, Object>();

		try
		{
			// The top-level fields are copied as strings into a flat map, and the two arrays
			// become lists of maps. handleMessage reads only kamonName, kamonId, famous,
			// KAMONDETAIL and yuraiList from the result.
			JSONObject jsonObject = new JSONObject(json);
			// kamonId is stored in the field before any other key is read. A reply that fails
			// later in parsing still updates the id used by the buttons and by sharing.
			kamonId = jsonObject.get("KAMONID").toString();
			map.put("kamonId",jsonObject.get("KAMONID").toString());
			map.put("kamonName",jsonObject.get("KAMONNAME").toString());
			map.put("genrePlants",jsonObject.get("GENREPLANTS").toString());
			map.put("genreAnimals",jsonObject.get("GENREANIMALS").toString());
			map.put("genreNature",jsonObject.get("GENRENATURE").toString());
			map.put("genreBuildings",jsonObject.get("GENREBUILDINGS").toString());
			map.put("genreItem",jsonObject.get("GENREITEM").toString());
			map.put("genreCharacter",jsonObject.get("GENRECHARACTER").toString());
			map.put("genrePattern",jsonObject.get("GENREPATTERN").toString());
			map.put("famous",jsonObject.get("FAMOUS").toString());

			// getJSONArray throws if the array is missing. The map then lacks this list, and
			// handleMessage's cast yields null and fails in its outer catch.
			JSONArray KAMONDETAIL = jsonObject.getJSONArray("KAMONDETAIL");
			List list1 = new ArrayList();
			for(int i=0; i<KAMONDETAIL.length(); i++)
			{
				Map map1 = new HashMap();
				map1.put("KAMONDETAILNAME", KAMONDETAIL.getJSONObject(i).getString("KAMONDETAILNAME"));
				map1.put("KAMONDESCRIPTION", KAMONDETAIL.getJSONObject(i).getString("KAMONDESCRIPTION"));
				list1.add(map1);
			}
			map.put("KAMONDETAIL", list1);

			JSONArray yuraiList = jsonObject.getJSONArray("yuraiList");
			List list2 = new ArrayList();
			for(int i=0; i<yuraiList.length(); i++)
			{
				Map map1 = new HashMap();
				map1.put("id", yuraiList.getJSONObject(i).getString("id"));
				map1.put("myoji", yuraiList.getJSONObject(i).getString("myoji"));
				map1.put("prefectureId", yuraiList.getJSONObject(i).getString("prefectureId"));
				// The server marks line breaks with "<br/>", and these become newlines for display
				// in a TextView.
				map1.put("comment", yuraiList.getJSONObject(i).getString("comment").replace("<br/>","\n"));
				// createdDate is parsed as epoch milliseconds. A non-numeric value throws
				// NumberFormatException, which this method does not catch, so it propagates to
				// handleMessage's catch. For example, "86400000" is one day after the epoch.
				Date createdDate = new Date(Long.parseLong(yuraiList.getJSONObject(i).getString("createdDate")));//Long型のデータをDate型に変換
				// Produces a line such as "【投稿日】1970/01/02 09:00:00【投稿者】Nameさん" for 86400000 ms in
				// a UTC+9 device zone. SimpleDateFormat uses the device's default time zone.
				map1.put("yuraiInfo", "【投稿日】"+new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(createdDate)+"【投稿者】"+yuraiList.getJSONObject(i).getString("nickname")+"さん");
				list2.add(map1);
			}
			map.put("yuraiList", list2);
			return map;
		}
		catch(JSONException e)
		{
			return map;
		}
	}

	public String doYuraiDelete()
	{
		String url = "https://"+getText(R.string.serverUrl)+"/mapp/kamonYuraiDelete.htm?";
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", selectId));
			SharedPreferences settings = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
			params.add(new BasicNameValuePair("email", settings.getString(getText(R.string.email).toString(), "")));
			params.add(new BasicNameValuePair("hashedPassword", settings.getString(getText(R.string.hashedPassword).toString(), "")));

			NetworkUtil net = new NetworkUtil();
			net.doGetHttp(url,params);
			return net.getData();
		}
		catch(Exception e)
		{
			return null;
		}
	}
	String selectId = "0";

	public class CommentDeleteListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch(which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					String str = doYuraiDelete();
					if(str!=null&&str.equals("success"))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("削除完了").setMessage("削除完了しました。")
								.setNeutralButton("OK", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										FragmentTransaction transaction = getFragmentManager().beginTransaction();
										Bundle bundle = new Bundle();
										bundle.putString("kamonName", kamonName);
										KamonDetailFragment fragment = new KamonDetailFragment();
										fragment.setArguments(bundle);
										transaction.replace(R.id.fragment, fragment, "KamonDetailFragment");
										transaction.addToBackStack(null);
										transaction.commit();
									}
								})
								.show();
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("お知らせ").setMessage("削除できませんでした。再度お試しください。")
								.setNeutralButton("OK", null)
								.show();
					}
					break;
			}
		}
	}

	private void confirmMarketMyojiSengoku()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.myoji_sengoku_not_installed);
		builder.setMessage(R.string.myoji_sengoku_confirm_goto_market);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String url = "https://www.maker.example/landingpage/Sengoku1/";//スマホ
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

	private void confirmMarketMyojiSengoku2()
	{
		// AlertDialog.Builder を生成する
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.myoji_sengoku2_not_installed);
		builder.setMessage(R.string.myoji_sengoku2_confirm_goto_market);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String url = "https://www.maker.example/landingpage/Sengoku2/";//スマホ
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

	/**
	 * Called when the launch check finds that the app is not installed. "Yes" opens its store
	 * listing, and "No" just closes the dialog.
	 */
	private void confirmMarketMyojiSengoku3()
	{
		// AlertDialog.Builder を生成する
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.myoji_sengoku3_not_installed);
		builder.setMessage(R.string.myoji_sengoku3_confirm_goto_market);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String url = "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku3";//アプリ直リンク
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

	/**
	 * Index of the banner chosen in onPostExecute. The click listener reads bannerList.get(rand)
	 * when tapped, so it always uses the banner picked last.
	 */
	int rand = 0;
	void getButtonLink()
	{
		// Fetches an HTML page on a pool thread and collects, by div id, up to three banners, each
		// with an image, a URL and an analytics tag. onPostExecute then shows one of them on the
		// main thread.
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>()
		{
			String bannerSearchResult1image;
			String bannerSearchResult1url;
			String bannerSearchResult1analytics;

			String bannerSearchResult2image;
			String bannerSearchResult2url;
			String bannerSearchResult2analytics;

			String bannerSearchResult3image;
			String bannerSearchResult3url;
			String bannerSearchResult3analytics;

			@Override
			protected void onPreExecute()
			{

			}

			@Override
			protected Void doInBackground(Void... unused)
			{
				try
				{
					String str = "";
					HttpGet get = new HttpGet("https://www.maker.example/android/myojiAndroid/bannerLink.html");
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse res = client.execute(get);
					if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					{
						HttpEntity entity = res.getEntity();
						str = EntityUtils.toString(entity, "UTF-8");
					}
					else
					{
						// A non-200 reply drops into the empty catch with all fields null.
						// onPostExecute then finds no banners and leaves the button untouched.
						throw new Exception("");
					}

					org.jsoup.nodes.Document document = Jsoup.parse(str);
					Elements tables1 = document.select("div");
					if(tables1.size()!=0)
					{
						// Every div is visited, and a later div with the same id overwrites an
						// earlier one. Only the id matters, not the div's position in the page.
						for(Element table1:tables1)
						{
							//取得
							if(table1.id().equals("bannerSearchResult1image"))
							{
								bannerSearchResult1image = table1.text();
							}
							else if(table1.id().equals("bannerSearchResult1analytics"))
							{
								bannerSearchResult1analytics = table1.text();
							}
							else if(table1.id().equals("bannerSearchResult1url"))
							{
								bannerSearchResult1url = table1.text();
							}
							else if(table1.id().equals("bannerSearchResult2image"))
							{
								bannerSearchResult2image = table1.text();
							}
							else if(table1.id().equals("bannerSearchResult2analytics"))
							{
								bannerSearchResult2analytics = table1.text();
							}
							else if(table1.id().equals("bannerSearchResult2url"))
							{
								bannerSearchResult2url = table1.text();
							}
							else if(table1.id().equals("bannerSearchResult3image"))
							{
								bannerSearchResult3image = table1.text();
							}
							else if(table1.id().equals("bannerSearchResult3analytics"))
							{
								bannerSearchResult3analytics = table1.text();
							}
							else if(table1.id().equals("bannerSearchResult3url"))
							{
								bannerSearchResult3url = table1.text();
							}
						}
					}
				}
				catch(Exception e)
				{
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void unused)
			{
				try
				{
					// A banner is included only if its image text is non-empty. Its url and
					// analytics entries may still be null, and the checks below handle that.
					final List bannerList = new ArrayList();

					if(bannerSearchResult1image != null && bannerSearchResult1image.length() != 0)
					{
						Map bannerMap = new HashMap();
						bannerMap.put("image", bannerSearchResult1image);
						bannerMap.put("url", bannerSearchResult1url);
						bannerMap.put("analytics", bannerSearchResult1analytics);
						bannerList.add(bannerMap);
					}

					if(bannerSearchResult2image != null && bannerSearchResult2image.length() != 0)
					{
						Map bannerMap = new HashMap();
						bannerMap.put("image", bannerSearchResult2image);
						bannerMap.put("url", bannerSearchResult2url);
						bannerMap.put("analytics", bannerSearchResult2analytics);
						bannerList.add(bannerMap);
					}

					if(bannerSearchResult3image != null && bannerSearchResult3image.length() != 0)
					{
						Map bannerMap = new HashMap();
						bannerMap.put("image", bannerSearchResult3image);
						bannerMap.put("url", bannerSearchResult3url);
						bannerMap.put("analytics", bannerSearchResult3analytics);
						bannerList.add(bannerMap);
					}

					if(!bannerList.isEmpty())
					{
						// Math.random is in [0,1), so the index is always below the size. For
						// example, size 3 with random 0.7 gives (int) 2.1, which is 2.
						rand = (int)(Math.random()*bannerList.size());//表示するバナーをランダムに選出
						// The button is looked up in the whole activity, so this runs only while
						// the fragment is attached. If getActivity is null, the exception is
						// caught below.
						ImageButton kamonDetailBannerButton = (ImageButton)getActivity().findViewById(R.id.kamonDetailBannerButton);
						kamonDetailBannerButton.setVisibility(View.VISIBLE);
						if(((Map)bannerList.get(rand)).get("image") != null && ((String)((Map)bannerList.get(rand)).get("image")).length() != 0)
						{
							// GIF images go through Glide, which can animate them. Other formats
							// are decoded into a single bitmap by getImageAsync.
							if(((String)((Map)bannerList.get(rand)).get("image")).endsWith(".gif"))
							{
								Glide.with(getActivity()).load((String)((Map)bannerList.get(rand)).get("image")).into(kamonDetailBannerButton);
							}
							else
							{
								getImageAsync((String)((Map)bannerList.get(rand)).get("image"), kamonDetailBannerButton);
							}
						}

						// The button gets a click action only when the chosen banner has a
						// non-empty URL.
						if(((Map)bannerList.get(rand)).get("url") != null && ((String)((Map)bannerList.get(rand)).get("url")).length() != 0)
						{
							kamonDetailBannerButton.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									// A tap is logged as a select-content event only when the
									// banner has an analytics tag, which is used as the item id.
									if(((Map)bannerList.get(rand)).get("analytics") != null && ((String)((Map)bannerList.get(rand)).get("analytics")).length() != 0)//Firebase
									{
										FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
										Bundle bundle = new Bundle();
										bundle.putString(FirebaseAnalytics.Param.ITEM_ID, (String)((Map)bannerList.get(rand)).get("analytics"));
										bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
										bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "bannerSearchResult");
										mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
									}

									// The URL is routed by substring. The reference-download page
									// opens an in-app fragment, the family-tree intro opens
									// FamilyTreeRollActivity, and any other URL goes to an
									// external viewer.
									if(((String)((Map)bannerList.get(rand)).get("url")).contains("referenceDownload.htm"))
									{
										InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(view.getWindowToken(), 0);//キーボード非表示

										FragmentTransaction transaction = getFragmentManager().beginTransaction();
										ReferenceDownloadFragment fragment = new ReferenceDownloadFragment();
										transaction.replace(R.id.fragment, fragment, "ReferenceDownloadFragment");
										transaction.addToBackStack(null);
										transaction.commit();
									}
									else if(((String)((Map)bannerList.get(rand)).get("url")).contains("familyTreeRollIntro.htm"))//家系図アプリを起動
									{
										InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(view.getWindowToken(), 0);//キーボード非表示
										Intent intent = new Intent(getActivity(),FamilyTreeRollActivity.class);
										startActivity(intent);
									}
									else
									{
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)((Map)bannerList.get(rand)).get("url")));
										startActivity(intent);
									}
								}
							});
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void getImageAsync(final String imageUrl, final ImageButton imageButton)
	{
		// Downloads and decodes the image on the pool executor, then sets it on the button on the
		// main thread.
		AsyncTask<String, Integer, Bitmap> asyncTask = new AsyncTask<String, Integer, Bitmap>()
		{
			String str;

			@Override
			protected void onPreExecute()
			{
			}

			@Override
			protected Bitmap doInBackground(String... unused)
			{
				Bitmap image;
				try
				{
					URL url = new URL(imageUrl);
					// try-with-resources closes the stream after decoding. decodeStream returns
					// null for data it cannot decode.
					try(InputStream istream = url.openStream())
					{
						image = BitmapFactory.decodeStream(istream);
						return image;
					}
				}
				catch(Exception e)
				{
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap image)
			{
				try
				{
					// On a failed download the bitmap is null. The button then shows no image but
					// is still made visible.
					imageButton.setImageBitmap(image);
					imageButton.setVisibility(View.VISIBLE);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	/// <summary>
	/// 家紋画像を白背景のBitmapにして共有処理を呼び出す
	/// </summary>
	private void shareInstagram()
	{
		try
		{
			// The Handler binds to the calling thread's looper. This method is called from the
			// share dialog or from the permission callback, both on the main thread, so the post
			// below runs there.
			android.os.Handler mHandler = new android.os.Handler();// UIスレッド(主にViewの描画)に対して処理を依頼するハンドラ
			new Thread(new Runnable() { // 非同期スレッド内でPicassoを用いて画像を取得＆Bitmapに変換
				@Override
				public void run()
				{
					try
					{
						// Picasso's synchronous get blocks until the image is loaded and refuses
						// to run on the main thread, which is why this runs on the new thread. The
						// URL uses kamonId, which is "0" before the details load.
						Bitmap bitmapPhoto = Picasso.get().load("https://"+getText(R.string.serverUrl)+"/images/kamon/"+kamonId+".png").get();

						// 画像のコピーを作成
						int width = bitmapPhoto.getWidth();
						int height = bitmapPhoto.getHeight();
						// The canvas has the same size as the source, so the centering offsets
						// below are always 0. For example, a 200x200 PNG is drawn at (0,0) on a
						// 200x200 white base.
						Bitmap new_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); // 表示する画像
						Canvas canvas = new Canvas(new_bitmap);
						Bitmap bitmapClear = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);// 白背景の画像
						bitmapClear.eraseColor(Color.WHITE);// 白背景の色
						// The white base is drawn first, so transparent crest pixels come out
						// white. JPEG keeps no alpha channel, so without this base those areas
						// would not be white.
						canvas.drawBitmap(bitmapClear, 0, 0, null);//表示する画像に白背景の画像を描画
						canvas.drawBitmap(bitmapPhoto, (width-bitmapPhoto.getWidth())/2, (height-bitmapPhoto.getHeight())/2, null);//表示する画像に家紋画像を描画

						// UIスレッドに対して画像共有処理を依頼
						mHandler.post(new Runnable() {
							@Override
							public void run()
							{
								// The share chooser is an activity start, so it is posted back to
								// the UI thread.
								shareInstagramImage(new_bitmap);// 共有処理
							}
						});
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/// <summary>
	/// 画像を保存して共有する処理
	/// </summary>
	/// <param name="bitmap">対象のBitmap</param>
	private void shareInstagramImage(Bitmap bitmap)
	{
		// Below Android 10 the JPEG is written to a file in external storage and shared through
		// the FileProvider. From Android 10 on, it is inserted through MediaStore, which needs no
		// storage permission.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) // Android SDKバージョンが29未満(Android 10(Q)未満)
		{
			// The name is the current time in milliseconds, so each share writes a new file. A
			// call at millisecond value 123456 writes 123456.jpg.
			String fileName = System.currentTimeMillis() + ".jpg"; // 画像のファイル名
			String storagePath = Environment.getExternalStorageDirectory().getPath() + "/";// 保存先のパス
			File fileDirectory = new File(storagePath); // 保存先のメモリアクセスオブジェクト
			if(!fileDirectory.exists()) // 保存先のディレクトリがなければ
			{
				fileDirectory.mkdir();// ディレクトリを作成
			}
			try
			{
				FileOutputStream out = new FileOutputStream(storagePath + fileName);// ファイル保存用ストリーム
				// The bitmap is encoded as JPEG at quality 80 out of 100, then flushed and closed
				// before the path is handed on.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);// 圧縮方式を指定してビットマップを圧縮
				out.flush(); // ファイルアクセス終了
				out.close(); // ストリームを閉じる
				// The path gets the file name appended only after a successful write.
				storagePath += fileName;// 保存先のパスを設定
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");// JPEG,PNGタイプを共有
			File media = new File(storagePath);// 保存したファイルのストレージアクセスオブジェクト
			// The authority string must match a FileProvider declared in the app manifest.
			// getUriForFile turns the file path into a content URI that other apps can be given.
			Uri uri = FileProvider.getUriForFile(getActivity().getApplicationContext(), "net.obdefen.myojiAndroid.provider", media);// ファイルアクセスURIへの変換
			intent.putExtra(Intent.EXTRA_STREAM, uri);// ファイルアクセスURIへのアクセスリクエスト
			startActivity(Intent.createChooser(intent, "共有"));// 各種アプリ共有(選択)
		}
		else // Androidバージョン29以降
		{
			String fileName = System.currentTimeMillis() + ".jpg"; // 画像のファイル名

			ContentResolver resolver = getActivity().getApplicationContext().getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
			values.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");
			// IS_PENDING = 1 hides the new entry from other apps while the bytes are written. It
			// is reset to 0 after the stream closes.
			values.put(MediaStore.Images.Media.IS_PENDING, 1);
			// "external_primary" is the MediaStore name for the primary shared storage volume.
			Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), values);
			// try-with-resources closes the stream before the pending flag is cleared, so the
			// entry is complete when it becomes visible.
			try(OutputStream outputStream = getActivity().getContentResolver().openOutputStream(uri))
			{
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			values.clear();
			// The audio constant names the same shared MediaStore column as the image one, so this
			// clears the pending flag set above.
			values.put(MediaStore.Audio.Media.IS_PENDING, 0);
			getActivity().getApplicationContext().getContentResolver().update(uri, values, null, null);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");// JPEG,PNGタイプを共有
			// The MediaStore content URI is shared directly; no file path is involved on this
			// branch.
			intent.putExtra(Intent.EXTRA_STREAM, uri);// ファイルアクセスURIへのアクセスリクエスト
			startActivity(Intent.createChooser(intent, "共有"));// 各種アプリ共有(選択)
		}
	}
}
