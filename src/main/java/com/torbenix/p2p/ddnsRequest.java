/*
 * Fetches an XML device list with an HTTP GET and parses it with a pull parser into fields on this
 * object, which callers read afterwards through the getters. getRequest drives the parse:
 * top-level tags set the result code, reason, IP, port and device count, and each Device element
 * goes to makeItem. makeItem passes Channels to makeChannel, which passes each Channel to
 * makeChannel2. Each helper consumes tokens up to its own closing tag and stops on it, so the
 * caller's next() resumes just after that element. A non-200 status, a network error or any
 * exception while parsing sets result to -4 with a fixed reason string.
 */
package com.torbenix.p2p;

import android.util.Log;
import android.util.Xml;

import com.video.h264.GlobalUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ddnsRequest
{

    /**
     * Holds the parsed recCode value, or -4 after any failure in getRequest; stays 0 if the reply
     * has no recCode tag.
     */
    private int result = 0;
    private String reason = "";
    private String number = "";
    private String ip = "";
    private int port = 0;
    /**
     * Index of the next Device to be parsed, used to pick the slot in channelItem and
     * channelNameItem. It is never reset, so a second getRequest call on the same object keeps
     * counting from where the first stopped.
     */
    private int deviceId = 0;
    private int ChannelId = 0;
    /**
     * Gains one entry per closed Device element, in document order; nothing clears it between
     * calls.
     */
    private Vector<deviceItem> itemVector = new Vector<deviceItem>();
    /**
     * Both arrays are sized from DeviceNum and indexed by deviceId; a device with no Channels
     * element leaves its slot null.
     */
    private String[] channelItem; // channel ids per device, joined with "|"
    private String[] channelNameItem; // channel names per device, joined with "|"
    /**
     * Accumulators for the Channels element being parsed: string1 collects ids and string2
     * collects names, each followed by "|". makeChannel copies them into the arrays and then
     * empties them.
     */
    String string1 = "";
    String string2 = "";

    public int getResult()
    {
        return result;
    }

    public String getReason()
    {
        return reason;
    }

    /**
     * Requests the device list from the DDNS server and parses the XML reply.
     * @param url
     * @return
     */
    public int getRequest(String url)
    {
        try
        {
        	 System.out.println("requestUrl+" + url);

        	// Only the connect phase is bounded (30 000 ms); no read timeout is set here.
        	int    timeoutConnection = 30*1000;
			
		    String requestUrl = url;
		    
		    HttpGet httpGet = new HttpGet(requestUrl);
		    
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse httpResponse = httpClient.execute(httpGet);
             
              int codeint= httpResponse.getStatusLine().getStatusCode();
              // Any status other than 200 sets the failure fields and returns before the body is
              // read.
              if (codeint != 200)
              {
            	  result = -4;
            	  reason = "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38";
                  return 0;
              }
        	
            String request = null;
            // With GlobalUtil.ANWEIDDNS set, the body is decoded as UTF-8; otherwise EntityUtils
            // picks the charset from the entity's own content type.
            if(GlobalUtil.ANWEIDDNS)
            	request = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			else
				request = EntityUtils.toString(httpResponse.getEntity());
			request.replace("\r", "");
			Log.e("", "http Response length:" + request.length());

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(request));

            int event = parser.getEventType();
            // Each branch leaves the parser on the last token it handled, so the next() at the
            // bottom of the loop moves on to the following token.
            while (event != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {
                    case XmlPullParser.END_DOCUMENT:
                        return 1;
                    case XmlPullParser.START_TAG:
                        String start_tag = parser.getName();
                        // makeItem consumes the whole Device element and returns on its end tag.
                        if (start_tag.equals(deviceItem.Device))
                        {
                            makeItem(parser);
                            break;
                        }
                        if (start_tag.equals(deviceItem.recCode))
                        {
                            // next() steps onto the element's text. Non-numeric text makes
                            // parseInt throw, and the generic catch turns that into result -4.
                            parser.next();
                            result = Integer.parseInt(parser.getText());
                            Log.e("", "result:" + result);
                            break;
                        }
                        if (start_tag.equals(deviceItem.recStr))
                        {
                            parser.next();
                            reason = parser.getText();
                            break;
                        }
                        if (start_tag.equals(deviceItem.OWSP_IP))
                        {
                            parser.next();
                            ip = parser.getText();
                            break;
                        }
                        if (start_tag.equals(deviceItem.OWSP_Port))
                        {
                            parser.next();
                            port = Integer.parseInt(parser.getText());
                            break;
                        }
                        // DeviceNum must come before any Device that has Channels, because
                        // makeChannel writes into these arrays. If it does not, the null array
                        // throws and the call ends with -4. For example, DeviceNum 3 gives arrays
                        // of length 3 for devices 0 to 2, and a fourth device with channels goes
                        // out of bounds with the same -4 outcome.
                        if (start_tag.equals(deviceItem.DeviceNum))
                        {
                            parser.next();
                            number = parser.getText();
                            channelItem = new String[Integer.valueOf(number)];
                            channelNameItem = new String[Integer.valueOf(number)];
                            break;
                        }
                        break;

                }
                event = parser.next();
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            result = -4;
            reason = "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = -4;
            reason = "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38";
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
            result = -4;
            reason = "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38";
        }
        catch(Exception e)
        {
        	 result = -4;
             reason = "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38";
        }
        return 0;
    }

    public Vector<deviceItem> getVector()
    {
        return itemVector;
    }

    public String[] channelItem()
    {
        return channelItem;
    }

    public String[] channelNameItem()
    {
        return channelNameItem;
    }

    public String ip()
    {
        return ip;
    }

    public int port()
    {
        return port;
    }

    /**
     * Reads one Device element into a deviceItem and adds it to the list.
     * @param parser
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void makeItem(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        deviceItem item = new deviceItem();
        Log.e("", "test:" + parser.getName());
        // Steps past the Device start tag so the loop below does not see it again.
        parser.next();
        while (true)
        {
            switch (parser.getEventType())
            {
                case XmlPullParser.START_TAG:
                    String start_tag = parser.getName();
                    // Advances onto the element's text before matching. For an empty element the
                    // parser lands on the end tag instead, and getText then gives no element text.
                    parser.next();
                    System.out.println("start_tag:" + start_tag);
                    // Each tag is matched against the field's current value, and that same branch
                    // then overwrites the field with the element's text.
                    if (start_tag.equals(item.Name))
                    {
                        item.Name = parser.getText();
                        break;
                    }
                    if (start_tag.equals(item.DeviceID))
                    {
                        item.DeviceID = parser.getText();
                        break;
                    }
                    if (start_tag.equals(item.IP))
                    {
                        item.IP = parser.getText();
                        break;
                    }
                    if (start_tag.equals(item.LanIP))
                    {
                        item.LanIP = parser.getText();
                        break;
                    }
                    if (start_tag.equals(item.PORT))
                    {
                        item.PORT = parser.getText();
                        break;
                    }
                    if (start_tag.equals(item.ViewMode))
                    {
                        item.ViewMode = parser.getText();
                        break;
                    }
                    if (start_tag.equals(item.UserName))
                    {
                        item.UserName = parser.getText();
                        break;
                    }
                    if (start_tag.equals(item.UserPassword))
                    {
                        item.UserPassword = parser.getText();
                        break;
                    }
                    if (start_tag.equals(item.Resolution))
                    {
                        item.Resolution = parser.getText();
                        break;
                    }
                    if (start_tag.equals(item.Version))
                    {
                        item.Version = parser.getText();
                        break;
                    }
                    if (start_tag.equals(item.CurrentMode))
                    {
                        item.CurrentMode = parser.getText();
                        break;
                    }
                    if (start_tag.equals(item.ChannelNum))
                    {
                        item.ChannelNum = parser.getText();
                        break;
                    }
                    if (start_tag.equals(item.PTZ))
                    {
                        item.PTZ = parser.getText();
                        break;
                    }
                    // The result code and reason are also picked up when they sit inside a Device
                    // element.
                    if (start_tag.equals(deviceItem.recCode))
                    {
                        result = Integer.parseInt(parser.getText());
                        Log.e("", "result:" + result);
                        break;
                    }
                    if (start_tag.equals(deviceItem.recStr))
                    {
                        reason = parser.getText();
                        break;
                    }
                    // The parser has already moved past <Channels>, and makeChannel reads from
                    // there up to </Channels>.
                    if (start_tag.equals(item.Channels))
                    {
                        makeChannel(parser, deviceId);
                        break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String end_tag = parser.getName();
                    // Only the Device close tag ends the method. The item is stored and deviceId
                    // advanced here, so a Device cut short by an exception is never added.
                    if (end_tag.equals(deviceItem.Device))
                    {
                        itemVector.add(item);
                        ++deviceId;
                        return;
                    }
                    break;

            }
            parser.next();
        }
    }

    /**
     * Reads the Channels element of a device.
     * @param parser
     * @param deviceId
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void makeChannel(XmlPullParser parser, int deviceId) throws XmlPullParserException, IOException
    {
        ChannelId = 0;
        Log.e("", "test:" + parser.getName());
        parser.getEventType();
        while (true)
        {
            switch (parser.getEventType())
            {
                case XmlPullParser.START_TAG:
                    String start_tag = parser.getName();
                    parser.next();
                    if (start_tag.equals("Channel"))
                    {
                        makeChannel2(parser, deviceId);
                        break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String end_tag = parser.getName();
                    // On </Channels> the accumulated strings are stored for this device. For
                    // example, channels with Cid 1 and 2 and Cname A and B give
                    // channelItem[deviceId] = "1|2|" and channelNameItem[deviceId] = "A|B|".
                    if (end_tag.equals("Channels"))
                    {
                        channelItem[deviceId] = string1;
                        channelNameItem[deviceId] = string2;
                        // Clearing the accumulators here keeps one device's channels from leaking
                        // into the next device's strings.
                        string1 = "";
                        string2 = "";
                        return;
                    }
                    break;

            }
            parser.next();
        }
    }

    /**
     * Reads one Channel element and appends its id and name.
     * @param parser
     * @param deviceId
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void makeChannel2(XmlPullParser parser, int deviceId) throws XmlPullParserException, IOException
    {
        ChannelId = 0;
        Log.e("", "test:" + parser.getName());
        parser.getEventType();
        while (true)
        {
            switch (parser.getEventType())
            {
                case XmlPullParser.START_TAG:
                    String start_tag = parser.getName();
                    parser.next();
                    if (start_tag.equals(deviceItem.Cid))
                    {
                        // Each id and each name is written with a trailing "|", so the joined
                        // string always ends in the separator.
                        string1 += parser.getText() + "|";
                        break;
                    }
                    if (start_tag.equals(deviceItem.Cname))
                    {
                        string2 += parser.getText() + "|";
                        break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String end_tag = parser.getName();
                    // Stops on </Channel>; makeChannel's next() then moves on to the following
                    // Channel or to </Channels>.
                    if (end_tag.equals("Channel"))
                    {
                        return;
                    }
                    break;

            }
            parser.next();

        }
    }
}
