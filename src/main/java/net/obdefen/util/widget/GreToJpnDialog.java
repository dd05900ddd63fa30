/*
 * A dialog that converts between a Gregorian date and a Japanese era name plus era year, in both
 * directions. The Gregorian-to-era direction uses the hardcoded year and date ranges in greToJpn.
 * The era-to-Gregorian direction uses per-era offsets loaded from the asset jpnEra.csv into two
 * parallel lists, which also feed the era spinner. The buttons and setDate run greToJpn and write
 * the era and era year into the spinner and the era-year box. The reverse button and getYear run
 * jpnToGre and write the result into the Gregorian year box. The lists are filled in onCreate, so
 * every conversion depends on onCreate having run and its layout views being present.
 */
package net.obdefen.util.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.obdefen.myojiAndroid.R;
import net.obdefen.util.string.StringUtil;

/**
 * All state lives in the layout's text boxes and spinner plus the two era lists declared further
 * down; nothing is saved, so each instance reloads the era table in its own onCreate.
 */
public class GreToJpnDialog extends Dialog {
	/**
	 * Kept from the constructor because onCreate needs it both to reach the asset manager and to
	 * build the spinner's ArrayAdapter.
	 */
	Context context;

	public GreToJpnDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Builds the UI in a fixed order: window setup, button listeners, era table load, then spinner
	 * adapter. The listeners are attached before the lists are filled, but they read the lists
	 * only when clicked, and by then loading has finished.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gre_to_jpn_dialog);
		
        // The attributes are read, the width is changed, and then setAttributes applies the new
        // width so the dialog spans the screen.
        final WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(attr); 
		
		// Uses cancel rather than dismiss, so any cancel listener registered on the dialog is
		// notified.
		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GreToJpnDialog.this.cancel();
			}
		});
		
		// Converts the Gregorian fields into an era and era year. Only the year is required. A
		// blank or non-numeric month or day falls back to 1, which matters only for years after
		// 1867, where greToJpn compares full dates.
		findViewById(R.id.greToJpnButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The views are looked up on each click rather than cached; they all come from the
				// layout set in onCreate.
				EditText yearText = (EditText) GreToJpnDialog.this.findViewById(R.id.yearText);
				EditText monthText = (EditText) GreToJpnDialog.this.findViewById(R.id.monthText);
				EditText dayText = (EditText) GreToJpnDialog.this.findViewById(R.id.dayText);
				
				// A blank or non-numeric year ends the click with no change, so the era fields
				// keep their previous contents.
				if (yearText.getText().length() == 0 ||
					!StringUtil.isNumber(yearText.getText().toString())) return;
				int year = Integer.parseInt(yearText.getText().toString());
				
				// The default of 1 lets a bare year convert. For example, 1989 with no month or
				// day packs to 19890101, which greToJpn places before the 19890108 boundary.
				int month = 1;
				if (monthText.getText().length() > 0 &&
					StringUtil.isNumber(monthText.getText().toString())) {
					month = Integer.parseInt(monthText.getText().toString());
				}
				
				int day = 1;
				if (dayText.getText().length() > 0 &&
					StringUtil.isNumber(dayText.getText().toString())) {
					day = Integer.parseInt(dayText.getText().toString());
				}
				
				
				// The result has the form "era,year". Splitting on the comma puts the era name at
				// index 0. That name is looked up in the same list the spinner adapter was built
				// from, so the list index equals the spinner position.
				String jpnDateStr = greToJpn(year, month, day);
				String[] jpnDateStrArray = jpnDateStr.split(",");
				((Spinner) GreToJpnDialog.this.findViewById(R.id.jpnEraSpinner))
					.setSelection(jpnEraStringsList.indexOf(jpnDateStrArray[0]));
				
				// When no era matches, greToJpn returns an empty string and split yields a single
				// element, so the era-year box is left as it was.
				if (jpnDateStrArray.length >= 2) {
					((EditText) GreToJpnDialog.this.findViewById(R.id.jpnYearText))
						.setText(jpnDateStrArray[1]);
				}

			}
		});
		
		
		// Converts the spinner's era and the era-year box back into a Gregorian year. It fills
		// only the Gregorian year box; the month and day boxes are not touched.
		findViewById(R.id.jpnToGreButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position doubles as an index into jpnEraStringsList, because the adapter was
				// built from that list in the same order.
				int selectedJpnEra =
					((Spinner) GreToJpnDialog.this.findViewById(R.id.jpnEraSpinner)).getSelectedItemPosition();
				EditText yearText = (EditText) GreToJpnDialog.this.findViewById(R.id.jpnYearText);
				
				if (yearText.getText().length() == 0 ||
					!StringUtil.isNumber(yearText.getText().toString())) return;
				int year = Integer.parseInt(yearText.getText().toString());
					
				String jpnEraStr = jpnEraStringsList.get(selectedJpnEra);
				// Passes the era name rather than the position; jpnToGre turns the name back into
				// an index with indexOf.
				String greDateString = jpnToGre(jpnEraStr, year);
				EditText greYearEditText = (EditText) GreToJpnDialog.this.findViewById(R.id.yearText);
				// Overwrites whatever Gregorian year was typed before, so pressing the two buttons
				// in turn moves the value back and forth.
				greYearEditText.setText(greDateString);
			}
		});
		
        // Declared outside the try so the finally block can reach them. If opening or reading
        // throws, the catch ends the loop, and the lists keep only the rows read up to that point.
        InputStream in = null;
        BufferedReader reader = null;
		
        String line = null;
        try {
            in = context.getResources().getAssets().open("jpnEra.csv");
            reader = new BufferedReader(new InputStreamReader(in));

            // each line: first Gregorian year offset, era name
            while ((line = reader.readLine()) != null) {
                // Each row must split into at least two fields. The first field is stored under
                // value and the second under key, and any further fields are ignored.
                String[] dateArray = line.split(",");
                // One map per row, kept at the same index as the name added to jpnEraStringsList.
                // jpnToGre depends on the two lists staying in step row for row.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("value", dateArray[0]);
                map.put("key", dateArray[1]);
                jpnEraList.add(map);
                // The plain name list exists so the spinner and the indexOf lookups can work with
                // strings directly, without reading the maps.
                jpnEraStringsList.add(dateArray[1]);
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    in.close();
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
		
	    // Built only after the load loop, from an array copy of the names, so the spinner shows
	    // the eras in the file's row order.
	    Spinner jpnEraSpinner = (Spinner) findViewById(R.id.jpnEraSpinner);
	    ArrayAdapter<String> jpnEraAdapter = new ArrayAdapter<String>(
	    		context, android.R.layout.simple_spinner_item,
	            jpnEraStringsList.toArray(new String[0]));
	    // The closed spinner uses the compact item layout, and the open list uses the dropdown
	    // layout.
	    jpnEraAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    jpnEraSpinner.setAdapter(jpnEraAdapter);
	}
	
    /**
     * Parallel lists filled in onCreate. Entry i of jpnEraList holds the offset (value) and name
     * (key) for entry i of jpnEraStringsList, which is also spinner position i.
     */
    ArrayList<Map<String, String>> jpnEraList = new ArrayList<Map<String, String>>();
    ArrayList<String> jpnEraStringsList = new ArrayList<String>();
	
	/**
	 * Lets a caller preload the Gregorian fields and immediately show the matching era. It finds
	 * views from the layout set in onCreate, so it is meant to be called after the dialog has been
	 * created.
	 */
	public void setDate(String yearString, String monthString, String dayString) {
		EditText yearText = (EditText) findViewById(R.id.yearText);
		EditText monthText = (EditText) findViewById(R.id.monthText);
		EditText dayText = (EditText) findViewById(R.id.dayText);
		yearText.setText(yearString);
		monthText.setText(monthString);
		dayText.setText(dayString);
		
		// Only the year string is checked with isNumber here. A non-empty month or day string goes
		// straight to parseInt, and an empty one defaults to 1.
		if (yearText.getText().length() == 0 ||
			!StringUtil.isNumber(yearText.getText().toString())) return;
		int year = Integer.parseInt(yearString);
		
		int month = 1;
		if (monthString.length() != 0) month = Integer.parseInt(monthString);
		
		int day = 1;
		if (dayString.length() != 0) day = Integer.parseInt(dayString);
		
		
		// Same era lookup and spinner update as the Gregorian-to-era button, applied to the values
		// just set.
		String jpnDateStr = greToJpn(year, month, day);
		String[] jpnDateStrArray = jpnDateStr.split(",");

		((Spinner) findViewById(R.id.jpnEraSpinner))
			.setSelection(jpnEraStringsList.indexOf(jpnDateStrArray[0]));
		
		// The era-year box is written only when a match produced both parts.
		if (jpnDateStrArray.length >= 2) {
			((EditText) findViewById(R.id.jpnYearText)).setText(jpnDateStrArray[1]);
		}
	}
	
	/**
	 * Returns the Gregorian year text. If that box is empty but the era-year box holds a number,
	 * it first derives the year with jpnToGre and writes it into the box, so the caller gets a
	 * year whichever side was filled in.
	 */
	public String getYear() {
		EditText yearText = (EditText) findViewById(R.id.yearText);
		// EditText.length() is the length of its text, so this is the same emptiness test used
		// elsewhere.
		if (yearText.length() == 0) {
			int selectedJpnEra = ((Spinner) findViewById(R.id.jpnEraSpinner)).getSelectedItemPosition();
			EditText jpnYearText = (EditText) findViewById(R.id.jpnYearText);
			
			// Returns an empty string when neither box gives a usable number, so callers must
			// handle empty as "no year".
			if (jpnYearText.getText().length() == 0 ||
				!StringUtil.isNumber(jpnYearText.getText().toString())) return "";
			int year = Integer.parseInt(jpnYearText.getText().toString());
				
			// Relies on the spinner position matching the list index, as in the reverse-conversion
			// button.
			String jpnEraStr = jpnEraStringsList.get(selectedJpnEra);
			String greDateString = jpnToGre(jpnEraStr, year);
			yearText.setText(greDateString);
		}
		
		// When the user filled this box directly, its text is returned exactly as typed.
		return yearText.getText().toString();
	}
	
	/**
	 * Returned as typed and possibly empty; unlike the conversions, no default of 1 is applied
	 * here.
	 */
	public String getMonth() {
		return ((EditText) findViewById(R.id.monthText)).getText().toString();
	}
	
	/**
	 * Same as getMonth: the raw text, which may be empty.
	 */
	public String getDay() {
		return ((EditText) findViewById(R.id.dayText)).getText().toString();
	}
	
	// Returns "era,year" for the given Gregorian date, or "" if no era matches
	String greToJpn(int year, int month, int day) {
		// Packs the date as a YYYYMMDD integer so the last five checks can compare whole dates by
		// plain integer order; for example, 1926-12-25 gives 19261225. That ordering holds while
		// month is 1 to 12 and day is 1 to 31. Before 1868 only the year is used.
		int nowDate = year * 10000 + month * 100 + day;
		
		// The checks run in ascending order over ranges that follow one another, each open at the
		// bottom and closed at the top, so the first hit is the only one. A boundary year belongs
		// to the earlier era: 130 gives 景行,60 and 131 gives 成務,1. The era year is the year minus
		// the lower bound, so each era starts at 1.
		if (year > 70 && year <= 130) return "景行," + (year - 70);
		if (year > 130 && year <= 191) return "成務," + (year - 130);
		if (year > 191 && year <= 200) return "仲哀," + (year - 191);
		if (year > 200 && year <= 269) return "神功," + (year - 200);
		if (year > 269 && year <= 312) return "応神," + (year - 269);
		if (year > 312 && year <= 399) return "仁徳," + (year - 312);
		if (year > 399 && year <= 405) return "履中," + (year - 399);
		if (year > 405 && year <= 411) return "反正," + (year - 405);
		if (year > 411 && year <= 453) return "允恭," + (year - 411);
		if (year > 453 && year <= 456) return "安康," + (year - 453);
		if (year > 456 && year <= 479) return "雄略," + (year - 456);
		if (year > 479 && year <= 484) return "清寧," + (year - 479);
		if (year > 484 && year <= 487) return "顕宗," + (year - 484);
		if (year > 487 && year <= 498) return "仁賢," + (year - 487);
		if (year > 498 && year <= 506) return "武烈," + (year - 498);
		if (year > 506 && year <= 533) return "継体," + (year - 506);
		if (year > 533 && year <= 535) return "安閑," + (year - 533);
		if (year > 535 && year <= 539) return "宣化," + (year - 535);
		if (year > 539 && year <= 571) return "欽明," + (year - 539);
		if (year > 571 && year <= 585) return "敏達," + (year - 571);
		if (year > 585 && year <= 587) return "用明," + (year - 585);
		if (year > 587 && year <= 592) return "崇峻," + (year - 587);
		if (year > 592 && year <= 628) return "推古," + (year - 592);
		if (year > 628 && year <= 641) return "舒明," + (year - 628);
		if (year > 641 && year <= 644) return "皇極," + (year - 641);
		if (year > 644 && year <= 649) return "大化," + (year - 644);
		if (year > 649 && year <= 654) return "白雉," + (year - 649);
		if (year > 654 && year <= 661) return "斉明," + (year - 654);
		if (year > 661 && year <= 671) return "天智," + (year - 661);
		if (year > 671 && year <= 685) return "天武," + (year - 671);
		if (year > 685 && year <= 686) return "朱鳥," + (year - 685);
		if (year > 686 && year <= 696) return "持統," + (year - 686);
		if (year > 696 && year <= 700) return "文武," + (year - 696);
		if (year > 700 && year <= 703) return "大宝," + (year - 700);
		if (year > 703 && year <= 707) return "慶雲," + (year - 703);
		if (year > 707 && year <= 714) return "和銅," + (year - 707);
		if (year > 714 && year <= 716) return "霊亀," + (year - 714);
		if (year > 716 && year <= 723) return "養老," + (year - 716);
		if (year > 723 && year <= 728) return "神亀," + (year - 723);
		if (year > 728 && year <= 748) return "天平," + (year - 728);
		if (year > 748 && year <= 756) return "天平勝宝," + (year - 748);
		if (year > 756 && year <= 764) return "天平宝字," + (year - 756);
		if (year > 764 && year <= 766) return "天平神護," + (year - 764);
		if (year > 766 && year <= 769) return "神護景雲," + (year - 766);
		if (year > 769 && year <= 780) return "宝亀," + (year - 769);
		if (year > 780 && year <= 781) return "天応," + (year - 780);
		if (year > 781 && year <= 805) return "延暦," + (year - 781);
		if (year > 805 && year <= 809) return "大同," + (year - 805);
		if (year > 809 && year <= 823) return "弘仁," + (year - 809);
		if (year > 823 && year <= 833) return "天長," + (year - 823);
		if (year > 833 && year <= 847) return "承和," + (year - 833);
		if (year > 847 && year <= 850) return "嘉祥," + (year - 847);
		if (year > 850 && year <= 853) return "仁寿," + (year - 850);
		if (year > 853 && year <= 856) return "斉衡," + (year - 853);
		if (year > 856 && year <= 858) return "天安," + (year - 856);
		if (year > 858 && year <= 876) return "貞観," + (year - 858);
		if (year > 876 && year <= 884) return "元慶," + (year - 876);
		if (year > 884 && year <= 888) return "仁和," + (year - 884);
		if (year > 888 && year <= 897) return "寛平," + (year - 888);
		if (year > 897 && year <= 900) return "昌泰," + (year - 897);
		if (year > 900 && year <= 922) return "延喜," + (year - 900);
		if (year > 922 && year <= 930) return "延長," + (year - 922);
		if (year > 930 && year <= 937) return "承平," + (year - 930);
		if (year > 937 && year <= 946) return "天慶," + (year - 937);
		if (year > 946 && year <= 956) return "天暦," + (year - 946);
		if (year > 956 && year <= 960) return "天徳," + (year - 956);
		if (year > 960 && year <= 963) return "応和," + (year - 960);
		if (year > 963 && year <= 967) return "康保," + (year - 963);
		if (year > 967 && year <= 969) return "安和," + (year - 967);
		if (year > 969 && year <= 972) return "天禄," + (year - 969);
		if (year > 972 && year <= 975) return "天延," + (year - 972);
		if (year > 975 && year <= 977) return "貞元," + (year - 975);
		if (year > 977 && year <= 982) return "天元," + (year - 977);
		if (year > 982 && year <= 984) return "永観," + (year - 982);
		if (year > 984 && year <= 986) return "寛和," + (year - 984);
		if (year > 986 && year <= 988) return "永延," + (year - 986);
		if (year > 988 && year <= 989) return "永祚," + (year - 988);
		if (year > 989 && year <= 994) return "正暦," + (year - 989);
		if (year > 994 && year <= 998) return "長徳," + (year - 994);
		if (year > 998 && year <= 1003) return "長保," + (year - 998);
		if (year > 1003 && year <= 1011) return "寛弘," + (year - 1003);
		if (year > 1011 && year <= 1016) return "長和," + (year - 1011);
		if (year > 1016 && year <= 1020) return "寛仁," + (year - 1016);
		if (year > 1020 && year <= 1023) return "治安," + (year - 1020);
		if (year > 1023 && year <= 1027) return "万寿," + (year - 1023);
		if (year > 1027 && year <= 1036) return "長元," + (year - 1027);
		if (year > 1036 && year <= 1039) return "長暦," + (year - 1036);
		if (year > 1039 && year <= 1043) return "長久," + (year - 1039);
		if (year > 1043 && year <= 1045) return "寛徳," + (year - 1043);
		if (year > 1045 && year <= 1052) return "永承," + (year - 1045);
		if (year > 1052 && year <= 1057) return "天喜," + (year - 1052);
		if (year > 1057 && year <= 1064) return "康平," + (year - 1057);
		if (year > 1064 && year <= 1068) return "治暦," + (year - 1064);
		if (year > 1068 && year <= 1073) return "延久," + (year - 1068);
		if (year > 1073 && year <= 1076) return "承保," + (year - 1073);
		if (year > 1076 && year <= 1080) return "承暦," + (year - 1076);
		if (year > 1080 && year <= 1083) return "永保," + (year - 1080);
		if (year > 1083 && year <= 1086) return "応徳," + (year - 1083);
		if (year > 1086 && year <= 1093) return "寛治," + (year - 1086);
		if (year > 1093 && year <= 1095) return "嘉保," + (year - 1093);
		if (year > 1095 && year <= 1096) return "永長," + (year - 1095);
		if (year > 1096 && year <= 1098) return "承徳," + (year - 1096);
		if (year > 1098 && year <= 1103) return "康和," + (year - 1098);
		if (year > 1103 && year <= 1105) return "長治," + (year - 1103);
		if (year > 1105 && year <= 1107) return "嘉承," + (year - 1105);
		if (year > 1107 && year <= 1109) return "天仁," + (year - 1107);
		if (year > 1109 && year <= 1112) return "天永," + (year - 1109);
		if (year > 1112 && year <= 1117) return "永久," + (year - 1112);
		if (year > 1117 && year <= 1119) return "元永," + (year - 1117);
		if (year > 1119 && year <= 1123) return "保安," + (year - 1119);
		if (year > 1123 && year <= 1125) return "天治," + (year - 1123);
		if (year > 1125 && year <= 1130) return "大治," + (year - 1125);
		if (year > 1130 && year <= 1131) return "天承," + (year - 1130);
		if (year > 1131 && year <= 1134) return "長承," + (year - 1131);
		if (year > 1134 && year <= 1140) return "保延," + (year - 1134);
		if (year > 1140 && year <= 1141) return "永治," + (year - 1140);
		if (year > 1141 && year <= 1143) return "康治," + (year - 1141);
		if (year > 1143 && year <= 1144) return "天養," + (year - 1143);
		if (year > 1144 && year <= 1150) return "久安," + (year - 1144);
		if (year > 1150 && year <= 1153) return "仁平," + (year - 1150);
		if (year > 1153 && year <= 1155) return "久寿," + (year - 1153);
		if (year > 1155 && year <= 1158) return "保元," + (year - 1155);
		if (year > 1158 && year <= 1159) return "平治," + (year - 1158);
		if (year > 1159 && year <= 1160) return "永暦," + (year - 1159);
		if (year > 1160 && year <= 1162) return "応保," + (year - 1160);
		if (year > 1162 && year <= 1164) return "長寛," + (year - 1162);
		if (year > 1164 && year <= 1165) return "永万," + (year - 1164);
		if (year > 1165 && year <= 1168) return "仁安," + (year - 1165);
		if (year > 1168 && year <= 1170) return "嘉応," + (year - 1168);
		if (year > 1170 && year <= 1174) return "承安," + (year - 1170);
		if (year > 1174 && year <= 1176) return "安元," + (year - 1174);
		if (year > 1176 && year <= 1180) return "治承," + (year - 1176);
		if (year > 1180 && year <= 1181) return "養和," + (year - 1180);
		if (year > 1181 && year <= 1183) return "寿永," + (year - 1181);
		if (year > 1183 && year <= 1184) return "元暦," + (year - 1183);
		if (year > 1184 && year <= 1189) return "文治," + (year - 1184);
		if (year > 1189 && year <= 1198) return "建久," + (year - 1189);
		if (year > 1198 && year <= 1200) return "正治," + (year - 1198);
		if (year > 1200 && year <= 1203) return "建仁," + (year - 1200);
		if (year > 1203 && year <= 1205) return "元久," + (year - 1203);
		if (year > 1205 && year <= 1206) return "建永," + (year - 1205);
		if (year > 1206 && year <= 1210) return "承元," + (year - 1206);
		if (year > 1210 && year <= 1212) return "建暦," + (year - 1210);
		if (year > 1212 && year <= 1218) return "建保," + (year - 1212);
		if (year > 1218 && year <= 1221) return "承久," + (year - 1218);
		if (year > 1221 && year <= 1223) return "貞応," + (year - 1221);
		if (year > 1223 && year <= 1224) return "元仁," + (year - 1223);
		if (year > 1224 && year <= 1226) return "嘉禄," + (year - 1224);
		if (year > 1226 && year <= 1228) return "安貞," + (year - 1226);
		if (year > 1228 && year <= 1231) return "寛喜," + (year - 1228);
		if (year > 1231 && year <= 1232) return "貞永," + (year - 1231);
		if (year > 1232 && year <= 1233) return "天福," + (year - 1232);
		if (year > 1233 && year <= 1234) return "文暦," + (year - 1233);
		if (year > 1234 && year <= 1237) return "嘉禎," + (year - 1234);
		if (year > 1237 && year <= 1238) return "暦仁," + (year - 1237);
		if (year > 1238 && year <= 1239) return "延応," + (year - 1238);
		if (year > 1239 && year <= 1242) return "仁治," + (year - 1239);
		if (year > 1242 && year <= 1246) return "寛元," + (year - 1242);
		if (year > 1246 && year <= 1248) return "宝治," + (year - 1246);
		if (year > 1248 && year <= 1255) return "建長," + (year - 1248);
		if (year > 1255 && year <= 1256) return "康元," + (year - 1255);
		if (year > 1256 && year <= 1258) return "正嘉," + (year - 1256);
		if (year > 1258 && year <= 1259) return "正元," + (year - 1258);
		if (year > 1259 && year <= 1260) return "文応," + (year - 1259);
		if (year > 1260 && year <= 1263) return "弘長," + (year - 1260);
		if (year > 1263 && year <= 1274) return "文永," + (year - 1263);
		if (year > 1274 && year <= 1277) return "建治," + (year - 1274);
		if (year > 1277 && year <= 1287) return "弘安," + (year - 1277);
		if (year > 1287 && year <= 1292) return "正応," + (year - 1287);
		if (year > 1292 && year <= 1298) return "永仁," + (year - 1292);
		if (year > 1298 && year <= 1301) return "正安," + (year - 1298);
		if (year > 1301 && year <= 1302) return "乾元," + (year - 1301);
		if (year > 1302 && year <= 1305) return "嘉元," + (year - 1302);
		if (year > 1305 && year <= 1307) return "徳治," + (year - 1305);
		if (year > 1307 && year <= 1310) return "延慶," + (year - 1307);
		if (year > 1310 && year <= 1311) return "応長," + (year - 1310);
		if (year > 1311 && year <= 1316) return "正和," + (year - 1311);
		if (year > 1316 && year <= 1318) return "文保," + (year - 1316);
		if (year > 1318 && year <= 1320) return "元応," + (year - 1318);
		if (year > 1320 && year <= 1323) return "元亨," + (year - 1320);
		if (year > 1323 && year <= 1325) return "正中," + (year - 1323);
		if (year > 1325 && year <= 1328) return "嘉暦," + (year - 1325);
		if (year > 1328 && year <= 1330) return "元徳," + (year - 1328);
		if (year > 1330 && year <= 1333) return "元弘," + (year - 1330);
		if (year > 1333 && year <= 1335) return "建武," + (year - 1333);
		if (year > 1335 && year <= 1339) return "延元," + (year - 1335);
		if (year > 1339 && year <= 1345) return "興国," + (year - 1339);
		if (year > 1345 && year <= 1369) return "正平," + (year - 1345);
		if (year > 1369 && year <= 1371) return "建徳," + (year - 1369);
		if (year > 1371 && year <= 1374) return "文中," + (year - 1371);
		if (year > 1374 && year <= 1380) return "天授," + (year - 1374);
		if (year > 1380 && year <= 1383) return "弘和," + (year - 1380);
		if (year > 1383 && year <= 1389) return "元中," + (year - 1383);
		if (year > 1389 && year <= 1393) return "明徳," + (year - 1389);
		if (year > 1393 && year <= 1427) return "応永," + (year - 1393);
		if (year > 1427 && year <= 1428) return "正長," + (year - 1427);
		if (year > 1428 && year <= 1440) return "永享," + (year - 1428);
		if (year > 1440 && year <= 1443) return "嘉吉," + (year - 1440);
		if (year > 1443 && year <= 1448) return "文安," + (year - 1443);
		if (year > 1448 && year <= 1451) return "宝徳," + (year - 1448);
		if (year > 1451 && year <= 1454) return "享徳," + (year - 1451);
		if (year > 1454 && year <= 1456) return "康正," + (year - 1454);
		if (year > 1456 && year <= 1459) return "長禄," + (year - 1456);
		if (year > 1459 && year <= 1465) return "寛正," + (year - 1459);
		if (year > 1465 && year <= 1466) return "文正," + (year - 1465);
		if (year > 1466 && year <= 1468) return "応仁," + (year - 1466);
		if (year > 1468 && year <= 1486) return "文明," + (year - 1468);
		if (year > 1486 && year <= 1488) return "長享," + (year - 1486);
		if (year > 1488 && year <= 1491) return "延徳," + (year - 1488);
		if (year > 1491 && year <= 1500) return "明応," + (year - 1491);
		if (year > 1500 && year <= 1503) return "文亀," + (year - 1500);
		if (year > 1503 && year <= 1520) return "永正," + (year - 1503);
		if (year > 1520 && year <= 1527) return "大永," + (year - 1520);
		if (year > 1527 && year <= 1531) return "享禄," + (year - 1527);
		if (year > 1531 && year <= 1554) return "天文," + (year - 1531);
		if (year > 1554 && year <= 1557) return "弘治," + (year - 1554);
		if (year > 1557 && year <= 1569) return "永禄," + (year - 1557);
		if (year > 1569 && year <= 1572) return "元亀," + (year - 1569);
		if (year > 1572 && year <= 1591) return "天正," + (year - 1572);
		if (year > 1591 && year <= 1595) return "文禄," + (year - 1591);
		// Example of the year-only rule: 1600 satisfies 1595 < 1600 <= 1614, giving 慶長,5.
		if (year > 1595 && year <= 1614) return "慶長," + (year - 1595);
		if (year > 1614 && year <= 1623) return "元和," + (year - 1614);
		if (year > 1623 && year <= 1643) return "寛永," + (year - 1623);
		if (year > 1643 && year <= 1647) return "正保," + (year - 1643);
		if (year > 1647 && year <= 1651) return "慶安," + (year - 1647);
		if (year > 1651 && year <= 1654) return "承応," + (year - 1651);
		if (year > 1654 && year <= 1657) return "明暦," + (year - 1654);
		if (year > 1657 && year <= 1660) return "万治," + (year - 1657);
		if (year > 1660 && year <= 1672) return "寛文," + (year - 1660);
		if (year > 1672 && year <= 1680) return "延宝," + (year - 1672);
		if (year > 1680 && year <= 1683) return "天和," + (year - 1680);
		if (year > 1683 && year <= 1687) return "貞享," + (year - 1683);
		if (year > 1687 && year <= 1703) return "元禄," + (year - 1687);
		if (year > 1703 && year <= 1710) return "宝永," + (year - 1703);
		if (year > 1710 && year <= 1715) return "正徳," + (year - 1710);
		if (year > 1715 && year <= 1735) return "享保," + (year - 1715);
		if (year > 1735 && year <= 1740) return "元文," + (year - 1735);
		if (year > 1740 && year <= 1743) return "寛保," + (year - 1740);
		if (year > 1743 && year <= 1747) return "延享," + (year - 1743);
		if (year > 1747 && year <= 1750) return "寛延," + (year - 1747);
		if (year > 1750 && year <= 1763) return "宝暦," + (year - 1750);
		if (year > 1763 && year <= 1771) return "明和," + (year - 1763);
		if (year > 1771 && year <= 1780) return "安永," + (year - 1771);
		if (year > 1780 && year <= 1788) return "天明," + (year - 1780);
		if (year > 1788 && year <= 1800) return "寛政," + (year - 1788);
		if (year > 1800 && year <= 1803) return "享和," + (year - 1800);
		if (year > 1803 && year <= 1817) return "文化," + (year - 1803);
		if (year > 1817 && year <= 1829) return "文政," + (year - 1817);
		if (year > 1829 && year <= 1843) return "天保," + (year - 1829);
		if (year > 1843 && year <= 1847) return "弘化," + (year - 1843);
		if (year > 1847 && year <= 1853) return "嘉永," + (year - 1847);
		if (year > 1853 && year <= 1859) return "安政," + (year - 1853);
		if (year > 1859 && year <= 1860) return "万延," + (year - 1859);
		if (year > 1860 && year <= 1863) return "文久," + (year - 1860);
		if (year > 1863 && year <= 1864) return "元治," + (year - 1863);
		if (year > 1864 && year <= 1867) return "慶應," + (year - 1864);
		// From here on the year alone no longer decides. This check also needs nowDate up to
		// 19120729, so 1912-07-29 gives 明治,45 while 1912-07-30 falls through to the next line.
		if (year > 1867 && nowDate <= 19120729) return "明治," + (year - 1867);
		// The subtracted value is one less than the start year, so the start year counts as 1. For
		// example, 1912-07-30 gives 1912 - 1911 = 1, and 1926-12-24 gives 15.
		if (nowDate >= 19120730 && nowDate <= 19261224) return "大正," + (year - 1911);
		// 1926-12-25 starts at 1926 - 1925 = 1. A bare 1989 with the default month and day packs
		// to 19890101, which is still in this range and gives 64.
		if (nowDate >= 19261225 && nowDate <= 19890107) return "昭和," + (year - 1925);
		// Example: 1990-05-03 gives nowDate 19900503, which lies inside this range, so the result
		// is 平成,2.
		if (nowDate >= 19890108 && nowDate <= 20190430) return "平成," + (year - 1988);
		// This range has no upper bound, so any date from 20190501 on matches; for example, 2020
		// with the default month and day gives 令和,2.
		if (nowDate >= 20190501) return "令和," + (year - 2018);
		
		// Reached for any year of 70 or less, including zero and negatives, because years 71 to
		// 1867 are fully covered by the chained ranges above.
		return "";
	}
	
	/**
	 * Turns an era name and era year into a Gregorian year string by adding the era's stored
	 * offset. It finds the name's index in jpnEraStringsList and reads the same index in
	 * jpnEraList, so it relies on onCreate having loaded both lists in step.
	 */
	String jpnToGre(String jpnDateStr, int year) {
		// Callers pass a name taken from jpnEraStringsList itself, so the lookup finds the row
		// that name was loaded with.
		int jpnDateStrIndex = jpnEraStringsList.indexOf(jpnDateStr);
		// The offset is the first CSV field, parsed as an int and added to the era year. With a
		// hypothetical offset of 1000 and era year 3, the result is "1003".
		return Integer.toString(
				Integer.parseInt(jpnEraList.get(jpnDateStrIndex).get("value").toString()) +
				year
			);
	}
}
