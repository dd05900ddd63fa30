/*
 * Builds one person tile from a map of person fields. It inflates the person layout into itself,
 * then picks a background from sex, boldness and privacy. It sizes and sets the name and loads the
 * photo and kamon images from URLs built from stored file names. It also shows an official mark
 * when flagged. showDelete later switches the kamon slot between a close icon and the person's
 * kamon, reading the personMap kept by the constructor.
 */
package net.obdefen.myojiAndroid;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.widget.VTextView;

public class PersonView extends FrameLayout {
	
	/**
	 * Holds the person's fields as raw values read through toString(); the main constructor
	 * replaces this empty map with the caller's map.
	 */
	public HashMap personMap = new HashMap(); 

	/**
	 * This constructor inflates no layout and leaves personMap empty.
	 */
	public PersonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * personMap_ must contain sex, privateFlg, createdUserId, myojiKanji and namae, since each is
	 * read with toString() without a null check, and createdUserId must parse as an int.
	 */
	public PersonView(Context context, HashMap personMap_, int loginUserId_, boolean displayKamonClose_) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.person_view, this);
		// personMapにpersonの情報を入れる
		personMap = personMap_;
		
		FrameLayout personFrameLayout = (FrameLayout) view.findViewById(R.id.personFrameLayout);
		
		// sex "0" picks the man backgrounds and any other value the woman ones; boldFlg "0" gives
		// the plain variant, while a missing or other boldFlg gives the bold one.
		if (personMap.get("sex").toString().equals("0")) {
        	//男性
			if ((personMap.get("boldFlg") != null) && (personMap.get("boldFlg").toString().equals("0")) ) {
				personFrameLayout.setBackgroundResource(R.drawable.person_man);
			} else {
				personFrameLayout.setBackgroundResource(R.drawable.person_man_bold);
			}
		} else {
			//女性
			if ((personMap.get("boldFlg") != null) && (personMap.get("boldFlg").toString().equals("0")) ) {
				personFrameLayout.setBackgroundResource(R.drawable.person_woman);
			} else {
				personFrameLayout.setBackgroundResource(R.drawable.person_woman_bold);
			}
		}
		
		// 非公開データはログインユーザ以外が登録したものなら非表示用の背景にする
		if( (personMap.get("privateFlg").toString().equals("1")) && (loginUserId_ != Integer.parseInt(personMap.get("createdUserId").toString()) ) ) {
			// This private-data background overrides whichever background was chosen above.
			personFrameLayout.setBackgroundResource(R.drawable.person_invisible);
		}
		
		float density = this.getResources().getDisplayMetrics().density;
		VTextView fullNameText = (VTextView) view.findViewById(R.id.nameTextView);
		// Font size falls in steps as the combined name grows. Worked example: a 3-character
		// surname plus a 2-character given name makes 5 characters, which gets 11 × density; with
		// density 2.0 that passes 22.
		if( ((personMap.get("myojiKanji").toString() + personMap.get("namae").toString() ).length()) > 10 ) {
			fullNameText.setTextSize((int)(5 * density));
		} else if( ((personMap.get("myojiKanji").toString() + personMap.get("namae").toString() ).length()) > 7 ) {
			fullNameText.setTextSize((int)(7 * density));
		} else if( ((personMap.get("myojiKanji").toString() + personMap.get("namae").toString() ).length()) > 6 ) {
			fullNameText.setTextSize((int)(8 * density));
		} else if( ((personMap.get("myojiKanji").toString() + personMap.get("namae").toString() ).length()) > 5 ) {
			fullNameText.setTextSize((int)(9 * density));
		} else {
			fullNameText.setTextSize((int)(11 * density));
		}
		
        // 名字が不明で名前がある場合は名前のみ表示する
		if (personMap.get("myojiKanji").toString().equals("不明") && personMap.get("namae").toString().length() != 0) {
			// When the surname holds the placeholder value compared above and a given name exists,
			// only the given name is shown; otherwise both are joined without a space.
			fullNameText.setText(personMap.get("namae").toString() );
		} else {
			fullNameText.setText(personMap.get("myojiKanji").toString() + personMap.get("namae").toString() );
		}

        // 写真をセットする
        UrlImageView photoImageView = (UrlImageView) view.findViewById(R.id.personImageView);
        
    	// 写真がある場合は表示する
        if(personMap.get("image1") != null && personMap.get("image1").toString().length() != 0) { 
        	String imageUrl = "https://myoji.example/familyTree/uploadImages/" + personMap.get("image1").toString();
        	
            photoImageView.setImageUrl(imageUrl);
        }
        
        // 家紋の画像を表示する。不必要な場合は非表示
    	UrlImageView kamonImageView = (UrlImageView) view.findViewById(R.id.kamonImageView);
    	FrameLayout kamonFrameLayout = (FrameLayout) findViewById(R.id.kamonFrameLayout);
    	
    	// When displayKamonClose_ is set, the kamon slot shows the close icon on cleared
    	// backgrounds; otherwise it shows the stored kamon image, and with no image3 the slot is
    	// hidden.
    	if (displayKamonClose_) {
    		kamonImageView.setVisibility(View.VISIBLE);
    		kamonFrameLayout.setVisibility(View.VISIBLE);
    		kamonImageView.setImageResource(R.drawable.close);
    		kamonImageView.setBackgroundResource(0);
    		
    		kamonFrameLayout.setBackgroundResource(0);
    	} else if (personMap.get("image3") != null && personMap.get("image3").toString().length() != 0) {
    		String kamonImageUrl = "https://myoji.example/familyTree/uploadImages/" + personMap.get("image3").toString();
	        kamonImageView.setImageUrl(kamonImageUrl);
		} else {
			kamonImageView.setVisibility(View.INVISIBLE);
			kamonFrameLayout.setVisibility(View.INVISIBLE);
		}
        
        // 公式データの場合は公式マークを表示する
        if (personMap.get("officialFlg") != null && personMap.get("officialFlg").toString().equals("1")) {
            // The mark is shown only when officialFlg is "1".
            ImageView officialImageView = (ImageView) view.findViewById(R.id.officialImageView);
            officialImageView.setVisibility(View.VISIBLE);
        }
	}
	
	public Map getPersonMap() {
		// Returns the field itself, so changes through the returned map also affect this view's
		// later showDelete calls.
		return this.personMap;
	}
	
	/* deleteAll用のタイルにする */
	public void showDelete(boolean isDelete) {
		UrlImageView kamonImageView = (UrlImageView) findViewById(R.id.kamonImageView);
		FrameLayout kamonFrameLayout = (FrameLayout) findViewById(R.id.kamonFrameLayout);
		
		// true shows the close icon in the kamon slot. false restores the kamon on white over a
		// grey frame when image3 is present, and hides the slot otherwise.
		if (isDelete) {
			kamonImageView.setVisibility(View.VISIBLE);
    		kamonFrameLayout.setVisibility(View.VISIBLE);
			kamonImageView.setImageResource(R.drawable.close);
			kamonImageView.setBackgroundResource(0);
			kamonFrameLayout.setBackgroundResource(0);
		} else {
			// 家紋が登録されている場合は表示する
			if (this.personMap.get("image3") != null && this.personMap.get("image3").toString().length() != 0) {
				String kamonImageUrl = "https://myoji.example/familyTree/uploadImages/" + this.personMap.get("image3").toString();
				kamonImageView.setImageUrl(kamonImageUrl);
				kamonImageView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				kamonFrameLayout.setBackgroundColor(Color.parseColor("#CCCCCC"));
			} else { // 家紋が登録されていない場合は非表示
				kamonImageView.setVisibility(View.INVISIBLE);
				kamonFrameLayout.setVisibility(View.INVISIBLE);
			}
		}
	}
}
