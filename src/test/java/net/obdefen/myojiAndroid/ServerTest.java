/*
 * Checks the surname search endpoint with the same request the app sends. @Before calls
 * StandInServer.start() ahead of each test. searchResult then builds the URL from the app's https
 * and serverUrl string resources, sends a GET through NetworkUtil with three query pairs, and
 * parses the reply body as JSON. The test compares two known surnames by rank and count, and
 * expects the result for an unknown surname to lack MYOJIKANJI.
 */
package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
    }

    /** The search result as the app asks for it: https + serverUrl, through NetworkUtil. */
    private static JSONObject searchResult(String myojiKanji) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NetworkUtil networkUtil = new NetworkUtil();
        // The URL ends in "?" and the three name-value pairs are handed to doGetHttp separately;
        // getData is read straight after the call returns.
        networkUtil.doGetHttp(app.getText(R.string.https).toString() + app.getText(R.string.serverUrl) + "/mapp/searchResultJSON.htm?",
                Arrays.asList(new BasicNameValuePair("myojiKanji", myojiKanji),
                        new BasicNameValuePair("kamonYuraiImageContain", "true"),
                        new BasicNameValuePair("searchOldChar", "true")));
        // new JSONObject throws JSONException if the body is not a JSON object, and that fails the
        // calling test.
        return new JSONObject(networkUtil.getData());
    }

    @Test
    public void aSurnameComesWithItsCountAndRankAndAnUnknownOneWithNothing() throws Exception {
        JSONObject sato = searchResult("佐藤");
        JSONObject suzuki = searchResult("鈴木");
        assertEquals("佐藤", sato.getString("MYOJIKANJI"));
        assertEquals("1", sato.getString("RANK"));
        assertEquals("2", suzuki.getString("RANK"));
        // RANK and COUNT come back as strings, so each count is parsed to an int before comparing:
        // rank "1" must have the larger count.
        assertTrue(Integer.parseInt(sato.getString("COUNT")) > Integer.parseInt(suzuki.getString("COUNT")));

        // An unknown surname must still parse as a JSON object, only without the MYOJIKANJI key.
        assertFalse(searchResult("存在しない名字").has("MYOJIKANJI"));
    }
}
