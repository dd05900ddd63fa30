/*
 * Reads XML with an XmlPullParser and rebuilds it as a W3C DOM Document, from a string, from a
 * stream, or from a URL fetched on a background task. parseString, parse and parseWithEncoding
 * each configure a namespace-aware pull parser and hand it to buildDocument. fetchAsync runs a
 * FetchTask, which downloads the URL and calls parse on the owner. The task then reports either
 * the Document or a classified failure through ParseCallback.
 */
package jp.lorlevik.fluctsdk.internal.vast;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.lorlevik.fluctsdk.shared.logevent.LorlevikAsyncTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Builds DOM documents from XML read with an XmlPullParser
 */
public class XmlDocumentParser {
    /**
     * The error field carries the thrown Throwable from doInBackground to onCancelled, where it
     * decides the reason code passed to the callback.
     */
    public static class FetchTask extends LorlevikAsyncTask<String, Void, Document> {
        public final ParseCallback callback;
        public final XmlDocumentParser owner;
        public Throwable error;

        public FetchTask(XmlDocumentParser owner, ParseCallback callback) {
            super(Feature.XML_PARSE_URL);
            this.owner = owner;
            this.callback = callback;
        }


        @Override
        public void onPreExecute() {
        }

        @Override
        public Document doInBackground(String... params) {
            // Only the first parameter is used, as the URL.
            final String urlStr = params[0];
            Document result = null;

            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                // Connecting and reading each time out after 2000 ms. A timeout surfaces as
                // SocketTimeoutException, which onCancelled maps to FAILED_TIMEOUT.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.setInstanceFollowRedirects(true);
                connection.connect();
                // parse fixes the encoding at UTF-8; the response's declared charset is not
                // consulted.
                result = owner.parse(connection.getInputStream());

            } catch (Throwable e) {
                // error is stored before cancel(true) so that onCancelled can classify it. Every
                // Throwable, network or parsing, takes this path, and result stays null.
                error = e;
                cancel(true);
            } finally {
                // The connection is released on success and on failure alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return result;
        }

        @Override
        public void onPostExecute(Document document) {
            callback.parsedSuccessfully(document);
        }

        @Override
        public void onCancelled() {
            int parseError;
            // Classification order: timeout gives 1, malformed XML gives 2, anything else gives 3,
            // including a null error, since instanceof is false for null.
            if (error instanceof SocketTimeoutException) {
                parseError = ParseCallback.FAILED_TIMEOUT;
            } else if (error instanceof XmlPullParserException) {
                parseError = ParseCallback.FAILED_XML_FORMAT;
            } else {
                parseError = ParseCallback.FAILED_FROM_OTHER_REASON;
            }
            callback.failedToParse(parseError, error);
        }
    }

    /**
     * Callback for XmlDocumentParser
     */
    public interface ParseCallback {
        /**
         * Reason codes passed to failedToParse; FetchTask.onCancelled chooses among them.
         */
        int FAILED_TIMEOUT = 1;
        int FAILED_XML_FORMAT = 2;
        int FAILED_FROM_OTHER_REASON = 3;

        void parsedSuccessfully(Document document);

        void failedToParse(int reason, Throwable throwable);
    }

    /**
     * Same parsing as parse, but from an in-memory string, so no byte encoding is involved.
     */
    public Document parseString(final String content) throws XmlPullParserException, ParserConfigurationException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(content));
        return buildDocument(parser);
    }

    public Document parse(final InputStream inputStream)
            throws XmlPullParserException, ParserConfigurationException, IOException {
        return parseWithEncoding(inputStream, "UTF-8");
    }

    /**
     * Returns at once, and the result arrives later through callback; each call creates its own
     * FetchTask.
     */
    public void fetchAsync(final String urlStr, final ParseCallback callback) {
        FetchTask task = new FetchTask(this, callback);
        task.execute(urlStr);
    }

    public Document parseWithEncoding(final InputStream inputStream, final String encoding) throws XmlPullParserException, ParserConfigurationException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(inputStream, encoding);
        return buildDocument(parser);
    }

    /**
     * Mirrors pull events into DOM nodes by keeping current as the open element: START_TAG appends
     * a new element and descends into it, and END_TAG climbs back to the parent. Example: <A
     * x="1"><B> u </B></A> yields A with attribute x=1, containing B with the text "u".
     */
    public Document buildDocument(XmlPullParser parser)
            throws ParserConfigurationException, IOException, XmlPullParserException {
        DocumentBuilderFactory dbFactory =
                DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder =
                dbFactory.newDocumentBuilder();
        Document document = dBuilder.newDocument();

        Node current = document;

        // The first next() moves past START_DOCUMENT; the switch ignores every event type other
        // than the three it handles.
        int eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // On a namespace-aware parser getName and getAttributeName give local names,
                    // so prefixes are dropped and elements are created without a namespace.
                    Element element = document.createElement(parser.getName());

                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String value = parser.getAttributeValue(i);
                        String name = parser.getAttributeName(i);
                        element.setAttribute(name, value);
                    }

                    current.appendChild(element);
                    current = element;

                    break;
                case XmlPullParser.END_TAG:
                    current = current.getParentNode();
                    break;
                case XmlPullParser.TEXT:
                    // Whitespace-only text is skipped, and next() reports CDATA sections here as
                    // TEXT too. setTextContent replaces every existing child of current, so a
                    // non-empty run after child elements removes those children. A later run also
                    // replaces an earlier one.
                    final String text = parser.getText().trim();
                    if (text.length() > 0) {
                        current.setTextContent(text);
                    }

                    break;
            }
            eventType = parser.next();
        }

        document.normalizeDocument();
        return document;
    }
}
