/*
 * Builds the HTTP responses of a small management web server: whole status-and-header blocks with
 * HTML pages for login, logout, password change, settings, a framed applet view and short
 * messages, plus raw GIF and jar file bodies. Each page method builds its HTML body first, then
 * puts headers in front whose Content-Length is the length of that body, and returns only the
 * headers when the request type is HEAD. The page methods return strings to the caller, while
 * writeString, sendFile and sendJar write straight to the stream given at construction. Small
 * private helpers supply the status line and the Server, Date, Expires, Last-Modified, cookie and
 * cache headers, with dates formatted in GMT. The settings object supplies titles, banner image,
 * host details and the flags that decide which menu links a request sees.
 */
package se.zalvivex.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Each instance is bound to the one request and output stream passed to its constructor. Only
 * navigationHeader and bannerFramePage read the request, and only writeString, sendFile and
 * sendJar touch the stream. The page builders have no side effects on this object.
 */
public class HttpResponder
{
    /**
     * The request this responder answers.
     */
    private Request request;

    /**
     * The outgoing stream to which the full http response will be written.
     */
    private OutputStream out;

    /**
     * The configuration parameters for the application.
     */
    private final Settings config;

    /**
     * Package-private, so only code in se.zalvivex.http can create a responder. No argument is
     * checked. A null config makes every method that reads settings throw a NullPointerException
     * when it is called, not here.
     */
    HttpResponder(Request request, OutputStream out, Settings config)
    {
        this.request = request;
        this.out = out;
        this.config = config;
    }

    /**
     *  Formats the string as bytes and writes them to the stream with no
     *  additional formatting.
     * @param string the string to write to the output stream.
     */
    public void writeString(String string)
    {
        try
        {
            // String.getBytes() encodes with the platform default charset and adds no line ending
            // or header framing, so the caller must supply a complete, well-formed response text.
            out.write(string.getBytes());
        }
        catch(IOException e)
        {
            // The IOException is only printed and the method returns normally, so a caller cannot
            // tell a failed write from a successful one.
            e.printStackTrace();
        }
    }

    /**
     * Will send a jar file to the client. The socket is closed on failure.
     *
     * @param requestedFile File
     * @param reader ConfigFileReader
     * @param httpRequestType not used
     * @param socket Socket
     */
    public void sendJar(File requestedFile, ConfigFileReader reader,
                        String httpRequestType, Socket socket) throws IOException
    {
        try
        {
            String headers = "";
            // Header order here: status line, Server, Date and Expires (one year ahead) from
            // headersWithExpiry, then Last-Modified, Accept-Ranges, Keep-Alive, Connection,
            // Content-Length and Content-Type.
            headers += headersWithExpiry();
            headers += fileLastModifiedHeader(requestedFile);
            headers += acceptRangesHeader();
            headers += keepAliveHeader();
            headers += connectionHeader();
            // The length is the file size on disk, read before the file itself is read, so it
            // describes the file as it stood at this moment.
            headers += fileContentLengthHeader(requestedFile);
            headers += jarContentTypeHeader();
            // The empty line ends the header block. Without it the client would read the jar bytes
            // as more headers.
            headers += "\r\n";
            // This character count sizes the merged array and is the offset at which the file
            // bytes start.
            int headerLength = headers.length();
            byte headBytes[] = headers.getBytes();

            // The whole file is loaded into memory at once, so memory use grows with jar size.
            byte pageBytes[] = reader.readFileBytes(requestedFile);
            int pageLength = pageBytes.length;

            // Merge the two arrays
            //
            byte response[] = new byte[headerLength + pageLength];

            // The header bytes fill indexes 0 up to headerLength - 1.
            System.arraycopy(headBytes, 0, response, 0, headerLength);
            System.arraycopy(pageBytes, 0, response, headerLength, pageLength);

            // Write it!
            //
            out.write(response);
        }
        catch (Exception e)
        {
            // Any exception lands here, including a failed read or write. Nothing is rethrown, so
            // the caller sees only the closed socket.
            e.printStackTrace();
            System.out.println("socket exception in sendjar");
            // Closing the socket ends the connection for the client. If close itself fails, that
            // IOException is what the method's throws clause lets escape.
            socket.close();
        }
    }

    /**
     * Will send a GIF to a client.
     *
     * @param requestedFile File
     * @param reader ConfigFileReader
     * @param httpRequestType GET or HEAD currently supported
     */
    public void sendFile(File requestedFile, ConfigFileReader reader,
                         String httpRequestType)
    {
        try
        {
            String headers = "";
            // The GIF response carries status, Server, Date and a one-year Expires, then
            // Content-Type, Last-Modified and Content-Length. It has none of the Keep-Alive or
            // Accept-Ranges headers that sendJar adds.
            headers += headersWithExpiry();
            headers += gifContentTypeHeader();
            headers += fileLastModifiedHeader(requestedFile);
            // Content-Length is the size of the file on disk. A HEAD reply therefore reports the
            // same length a GET reply would send.
            headers += fileContentLengthHeader(requestedFile);
            headers += "\r\n";

             // Only HEAD, in any letter case, skips the body. Every other request type, POST
             // included, takes the GET branch.
             if(httpRequestType.equalsIgnoreCase("HEAD"))
             {
                 // HEAD request
                 //
                 out.write(headers.getBytes());
             }
             else
             {
                 // GET request
                 //
                 out.write(headers.getBytes());
                 // The file is read only on the body branch, so HEAD requests never load it.
                 byte bytes[] = reader.readFileBytes(requestedFile);
                 out.write(bytes);
             }
        }
        catch(Exception e)
        {
            // Errors are printed and swallowed. The stream is left open, and a failure after the
            // headers were written leaves a partial response on it.
            e.printStackTrace();
        }
    }

    public String notFoundResponse()
    {
        // A complete response: status, type, length, blank line and body. The length 23 is the
        // body's character count: "<h1>" is 4, "File Not Found" is 14 and "</h1>" is 5. Changing
        // the body text means updating this number.
        return "HTTP/1.1 404 File Not Found\r\n" +
               "Content-Type: text/html\r\n" +
               "Content-Length: 23\r\n" +
               "\r\n" +
               "<h1>File Not Found</h1>";
    }

    public String unauthorizedResponse()
    {
        // The fixed Content-Length of 21 matches the body: 4 for "<h1>", 12 for "Unauthorized" and
        // 5 for "</h1>".
        return "HTTP/1.1 401 Unauthorized\r\n" +
               "Content-Type: text/html\r\n" +
               "Content-Length: 21\r\n" +
               "\r\n" +
               "<h1>Unauthorized</h1>";
    }

    public String notModifiedResponse()
    {
        // Only the status line is returned. No headers and no terminating blank line are added
        // here.
        return "HTTP/1.1 304 Not Modified\r\n";
    }

    public String loginPage(String httpRequestType)
    {
        // The body is built in full before any header, because pageContentLengthHeader needs its
        // final length. HEAD requests also build it, so that their Content-Length still matches
        // the GET body.
        String page = "";
        page += "<html>\r\n";

        page += "<head>\r\n";

        // Puts the focus on the password field when the page loads
        page += "<script>\r\n";
        // The onload attribute of the body calls toForm. The script finds the field through the
        // form name "form" and the input name "password", so renaming either stops the focus from
        // working.
        page += "function toForm()\r\n";
        page += "{\r\n";
        page += "document.form.password.select();\r\n";
        page += "document.form.password.focus();\r\n";
        page += "}\r\n";
        page += "</script>\r\n";

        page += "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"/>\r\n";
        // The page title is the configured application name. The same title is set on every page
        // below.
        page += "<title>" + config.getApplicationName() + "</title>" + "\r\n";
        page += "</head>\r\n";
        page += "<body bgcolor=\"white\" "+
                "topmargin=\"0\" "+
                "leftmargin=\"0\" " +
                "marginwidth=\"0\" "+
                "marginheight=\"0\" "+
                "onload=\"javascript:toForm()\">" + "\r\n";

        page += "<font color=\"white\">" + "\r\n";
        page += "<table border=\"0\" cellpadding=\"0\" "+
                "cellspacing=\"0\" "+
                "width=\"600\" "+
                "align=\"left\">" + "\r\n";
        // The form posts the password to monitor.htm with target _top, so a successful login
        // replaces the whole window, including any frameset the login page was shown in.
        page += "<form name=\"form\" method=\"POST\" "+
                "enctype=\"x-www-form-urlencoded\" "+
                "action=\"monitor.htm\" "+
                "target=\"_top\">" + "\r\n";
        page += "<tr>" + "\r\n";
        // The banner image path comes from the settings. The management pages use the fixed file
        // name in navigationHeader instead.
        page += "<td><img height=\"70\" width=\"600\" src=\""+
                config.getBannerImage() + "\" align=\"top\">" +
                "\r\n";
        page += "<center>" + "\r\n";
        // The configured description, and below it the security message in red, are inserted as
        // given between the bold tags.
        page += "<p><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\"><b>" + config.getExtDescription() +
                "</b></font></p>" + "\r\n";
        page += "<p><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\" color=\"red\"><b>" +
                config.getExtSecurity() + "</b></font></p>" + "\r\n";
        page += "</center>" + "\r\n";

        page += "<center>" + "\r\n";
        page += "<p>" + "\r\n";
        page += "<table border=\"0\" "+
                "cellpadding=\"5\" "+
                "cellspacing=\"2\" "+
                "width=\"300\">" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\" size=\"2\"><b>Password:</b>"+
                "</font></td>" + "\r\n";
        // The field name "password" must match both the script above and whatever handles the POST
        // to monitor.htm.
        page += "<td><input type=\"password\" name=\"password\" "+
                "size=\"24\"><input type=\"submit\" value=\"Log in\" "+
                "name=\"submitButtonName\" "+
                "STYLE=\"font-size:8pt\">" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td></td>" + "\r\n";
        page += "<td><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\" size=\"2\">Default:&nbsp;"+
                "admin</font></td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "</table>" + "\r\n";
        page += "</center>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "</form>" + "\r\n";
        page += "</table>" + "\r\n";
        page += "</font>" + "\r\n";
        page += "</body>\r\n";
        page += "</html>\r\n";

        String response = "";
        // Status, Server, Date, Cache-control no-cache and an Expires equal to Date, so the
        // browser refetches the page each time.
        response += headersNoCache();
        response += htmlContentTypeHeader();
        // Last-Modified is the configured timestamp's toString text, not the formatDate output
        // that other headers use.
        response += lastModifiedHeader(config.getLastModified().toString());
        // The length is the String length of the finished page. It is taken after the page is
        // complete, so any text appended later would make it wrong.
        response += pageContentLengthHeader(page);
        response += "\r\n";
        // For HEAD the body is dropped but the headers, length included, stay as for GET.
        if(httpRequestType.equalsIgnoreCase("HEAD"))
        {
            return response;
        }
        return response + page;
    }

    public String logoutPage(String httpRequestType)
    {
        // Asks the user to confirm logging out, under the menu from navigationHeader. It has two
        // independent forms, one per button.
        String page = "";
        page += "<html>\r\n";
        page += "<head>\r\n";
        page += "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"/>\r\n";
        page += "<title>" + config.getApplicationName() + "</title>" + "\r\n";
        page += "</head>\r\n";
        page += "<body bgcolor=\"white\" "+
                "topmargin=\"0\" "+
                "leftmargin=\"0\" " +
                "marginwidth=\"0\" "+
                "marginheight=\"0\">" + "\r\n";
        page += "<font color=\"white\">" + "\r\n";
        // The menu depends on the settings and on whether this responder's request counts as
        // local.
        page += navigationHeader();
        page += "<table border=\"0\" "+
                "cellpadding=\"5\" "+
                "cellspacing=\"2\" "+
                "width=\"600\">" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td>" + "\r\n";
        page += "<center>";
        page += "<p><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\"><b>Are you sure you want to log out?</b>"+
                "</font><br/><br/></p>" + "\r\n";
        page += "</center>" + "\r\n";
        // OK posts to dologout.htm in the same frame. The form carries no fields, only the submit
        // button's name and value.
        page += "<form name=\"form\" method=\"POST\" "+
                "enctype=\"x-www-form-urlencoded\" "+
                "action=\"dologout.htm\" "+
                "target=\"_self\">" + "\r\n";
        page += "<center>" + "\r\n";
        page += "<input type=\"submit\" name=\"Button\" value=\"OK\" "+
                "STYLE=\"font-size:8pt\">";
        page += "</center>" + "\r\n";
        page += "</form>" + "\r\n";
        // Cancel posts to monitor.htm instead, returning to the main page without logging out.
        page += "<form name=\"form\" method=\"POST\" "+
                "enctype=\"x-www-form-urlencoded\" "+
                "action=\"monitor.htm\" "+
                "target=\"_self\">" + "\r\n";
        page += "<center>" + "\r\n";
        page += "<input type=\"submit\" name=\"Button\" value=\"Cancel\" "+
                "STYLE=\"font-size:8pt\">";
        page += "</center>" + "\r\n";
        page += "</form>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "</table>" + "\r\n";
        page += "</font>" + "\r\n";
        page += "</body>\r\n";
        page += "</html>\r\n";

        String response = "";
        response += headersNoCache();
        response += htmlContentTypeHeader();
        // Same header block as loginPage, so the page is never cached and carries the configured
        // Last-Modified.
        response += lastModifiedHeader(config.getLastModified().toString());
        response += pageContentLengthHeader(page);
        response += "\r\n";
        if(httpRequestType.equalsIgnoreCase("HEAD"))
        {
            return response;
        }
        return response + page;
    }

    public String changePasswordPage(String httpRequestType)
    {
        // Builds the password change form under the shared menu. Its headers match loginPage, and
        // HEAD gets only the headers.
        String page = "";
        page += "<html>\r\n";
        page += "<head>\r\n";
        page += "<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\">\r\n";
        page += "<title>" + config.getApplicationName() + "</title>" + "\r\n";
        page += "</head>\r\n";
        page += "<body bgcolor=\"white\" "+
                "topmargin=\"0\" "+
                "leftmargin=\"0\" " +
                "marginwidth=\"0\" "+
                "marginheight=\"0\">" + "\r\n";
        page += "<font color=\"white\">" + "\r\n";
        page += navigationHeader();
        page += "<table border=\"0\" "+
                "cellpadding=\"5\" "+
                "cellspacing=\"2\" "+
                "width=\"600\">" + "\r\n";
        page += "<tr><td colspan=\"2\">" + "\r\n";
        page += "<center>" + "\r\n";
        page += "<p><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\"><b>Change Password</b></font></p>" + "\r\n";
        page += "<p>" + "\r\n";
        page += "</center>" + "\r\n";
        page += "</tr></td>" + "\r\n";
        // The three password fields below are posted together to doChangePwd.htm. Any check that
        // the new and verify fields match is left to that handler.
        page += "<form name=\"form\" method=\"POST\" "+
                "enctype=\"x-www-form-urlencoded\" "+
                "action=\"doChangePwd.htm\" "+
                "target=\"_self\">" + "\r\n";
        page += "<tr align=\"center\">" + "\r\n";
        page += "<td align=\"right\">" + "\r\n";
        page += "<font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\" size=\"2\"><b>Old password:</b>"+
                "</font></td>" + "\r\n";
        page += "<td align=\"left\">" + "\r\n";
        // The input names oldpassword, newpassword and verifynewpassword are the keys the
        // receiving handler reads.
        page += "<input type=\"password\" name=\"oldpassword\" size=\"20\">" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr align=\"center\">" + "\r\n";
        page += "<td align=\"right\">" + "\r\n";
        page += "<font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\" size=\"2\"><b>New password:</b>"+
                "</font></td>" + "\r\n";
        page += "<td align=\"left\">" + "\r\n";
        page += "<input type=\"password\" name=\"newpassword\" size=\"20\">" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr align=\"center\">" + "\r\n";
        page += "<td align=\"right\">" + "\r\n";
        page += "<font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\" size=\"2\"><b>Verify password:</b>"+
                "</font></td>" + "\r\n";
        page += "<td align=\"left\">" + "\r\n";
        page += "<input type=\"password\" name=\"verifynewpassword\" size=\"20\">" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr align=\"center\">" + "\r\n";
        page += "<td></td>" + "\r\n";
        page += "<td align=\"left\">" + "\r\n";
        page += "<input type=\"submit\" value=\"OK\" "+
                "name=\"submitButtonName\" "+
                "STYLE=\"font-size:8pt\">" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "</form>" + "\r\n";
        page += "<tr align=\"center\">" + "\r\n";
        page += "<td></td>" + "\r\n";
        page += "<td align=\"left\">" + "\r\n";
        // Cancel is a separate form that posts only a hidden url of "/" and the button to
        // monitor.htm.
        page += "<form name=\"form\" method=\"POST\" "+
                "enctype=\"x-www-form-urlencoded\" "+
                "action=\"monitor.htm\" "+
                "target=\"_self\">" + "\r\n";
        page += "<input type=\"hidden\" value=\"/\" name=\"url\">"+
                "<input type=\"submit\" name=\"Button\" value=\"Cancel\" "+
                "STYLE=\"font-size:8pt\">" + "\r\n";
        page += "</form>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "</table>" + "\r\n";
        page += "</font>" + "\r\n";
        page += "</body>\r\n";
        page += "</html>\r\n";

        String response = "";
        response += headersNoCache();
        response += htmlContentTypeHeader();
        response += lastModifiedHeader(config.getLastModified().toString());
        response += pageContentLengthHeader(page);
        response += "\r\n";
        if(httpRequestType.equalsIgnoreCase("HEAD"))
        {
            return response;
        }
        return response + page;
    }

    public String settingsPage(String httpRequestType)
    {
        // Shows the saved web access settings as an editable form, followed by a list of IP
        // ranges, each with its own remove form, and an add form. It reads the current values from
        // config every time it is called.
        String page = "";
        page += "<html>\r\n";
        page += "<head>\r\n";
        page += "<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\">\r\n";
        page += "<title>" + config.getApplicationName() + "</title>" + "\r\n";
        page += "</head>\r\n";
        page += "<body bgcolor=\"white\" "+
                "topmargin=\"0\" "+
                "leftmargin=\"0\" " +
                "marginwidth=\"0\" "+
                "marginheight=\"0\">" + "\r\n";
        page += "<font color=\"white\">" + "\r\n";
        page += navigationHeader();
        page += "<table border=\"0\" "+
                "cellpadding=\"5\" "+
                "cellspacing=\"2\" "+
                "width=\"600\">" + "\r\n";
        page += "<tr><td colspan=\"2\">" + "\r\n";
        page += "<center>" + "\r\n";
        page += "<p><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\"><b>Web access settings</b></font></p>" + "\r\n";
        page += "<p>" + "\r\n";
        page += "</center>" + "\r\n";
        page += "</tr></td>" + "\r\n";
        // The text fields and checkboxes down to the Save button post together to
        // doChangeSettings.htm.
        page += "<form name=\"form\" method=\"POST\" "+
                "enctype=\"x-www-form-urlencoded\" "+
                "action=\"doChangeSettings.htm\" "+
                "target=\"_self\">" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\" size=\"2\"><b>External project description for Login Page:</b>"+
                "</font></td>" + "\r\n";
        page += "<td>" + "\r\n";
        // The field is prefilled with the saved description, so saving without edits sends the
        // value back unchanged.
        page += "<input type=\"text\" size=\"40\" name=\"extdesc\" value=\"" +
                config.getExtDescription() + "\"/>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\" size=\"2\"><b>External security message:</b>"+
                "</font></td>" + "\r\n";
        page += "<td>" + "\r\n";
        page += "<input type=\"text\" size=\"40\" name=\"extsecurity\" value=\"" +
                config.getExtSecurity() + "\"/>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\" size=\"2\"><b>No password required from localhost:</b>"+
                "</font></td>" + "\r\n";
        page += "<td>" + "\r\n";
        // A checkbox starts checked when the matching setting is on. Browsers send name=on only
        // for checked boxes, so the handler receives no field at all for an unchecked one.
        if(config.isLocalHostNoLogin())
        {
            page += "<input type=\"checkbox\" value=\"on\" name=\"localhost\" checked=\"\"/>" + "\r\n";
        }
        else
        {
            page += "<input type=\"checkbox\" value=\"on\" name=\"localhost\"/>" + "\r\n";
        }
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\" size=\"2\"><b>Change web access settings and password from localhost only:</b>"+
                "</font></td>" + "\r\n";
        page += "<td>" + "\r\n";
        if(config.isChangeSettingsLocalOnly())
        {
            page += "<input type=\"checkbox\" value=\"on\" name=\"changesettingslocal\" checked=\"\"/>" + "\r\n";
        }
        else
        {
            page += "<input type=\"checkbox\" value=\"on\" name=\"changesettingslocal\"/>" + "\r\n";
        }
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\" size=\"2\"><b>Restrict web-based management to IP ranges:</b>"+
                "</font></td>" + "\r\n";
        page += "<td>" + "\r\n";
        // The IP restriction and SSL settings are strings, and any letter case of "on" counts as
        // enabled. Any other value leaves the box unchecked.
        if(config.getIpRestriction().equalsIgnoreCase("on"))
        {
            page += "<input type=\"checkbox\" value=\"on\" name=\"iprestriction\" checked=\"\"/>" + "\r\n";
        }
        else
        {
            page += "<input type=\"checkbox\" value=\"on\" name=\"iprestriction\"/>" + "\r\n";
        }
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\" size=\"2\"><b>Use secure sockets layer (SSL):</b>"+
                "</font></td>" + "\r\n";
        page += "<td>" + "\r\n";
        if(config.getSslSetting().equalsIgnoreCase("on"))
        {
            page += "<input type=\"checkbox\" value=\"on\" name=\"ssl\" checked=\"\"/>" + "\r\n";
        }
        else
        {
            page += "<input type=\"checkbox\" value=\"on\" name=\"ssl\"/>" + "\r\n";
        }
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td></td>" + "\r\n";
        page += "<td>" + "\r\n";
        // Save submits every field in the doChangeSettings.htm form above.
        page += "<input type=\"submit\" value=\"Save Settings\" "+
                "name=\"submitButtonName\" "+
                "STYLE=\"font-size:8pt\">" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "</center>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "</form>" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td></td>" + "\r\n";
        page += "<td align=\"left\">" + "\r\n";
        // This reset is a GET back to settings.htm, which rebuilds the page from the saved
        // settings and drops unsaved edits in the browser.
        page += "<form name=\"form\" method=\"GET\" "+
                "enctype=\"x-www-form-urlencoded\" "+
                "action=\"settings.htm\" "+
                "target=\"_self\">" + "\r\n";
        page += "<input type=\"hidden\" value=\"/\" name=\"url\">"+
                "<input type=\"submit\" name=\"Button\" value=\"Reset Form to saved\" "+
                "STYLE=\"font-size:8pt\">" + "\r\n";
        page += "</form>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr><td colspan=\"2\"><hr/></td></tr>" + "\r\n";
        page += "<tr><td colspan=\"2\"><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\" size=\"2\"><b>Web-based management restricted to these IP ranges</b>"+
                "</font></td></tr>" + "\r\n";

        // One removable row per configured range; the highest id is tracked
        // so that a new range gets the next free id
        Iterator iterator = config.getIpRanges().values().iterator();
        // Starts at 0, so with no ranges configured the add form below offers id 1.
        int highestId = 0;
        // One row per configured range, in the map's iteration order. Because the loop tracks the
        // highest id rather than the last one, that order does not affect the next id.
        while(iterator.hasNext())
        {
            page += "<tr>" + "\r\n";
            page += "<td colspan=\"2\"><font face=\"Arial,Helvetica,Geneva,"+
                    "Swiss,SunSans-Regular\" size=\"2\">" + "\r\n";
            // Each range gets its own inline form, so a remove button posts only that range's id
            // to doRemoveIPrange.htm.
            page += "<form name=\"form\" method=\"POST\" "+
                    "enctype=\"x-www-form-urlencoded\" "+
                    "action=\"doRemoveIPrange.htm\" "+
                    "target=\"_self\" "+
                    "style=\"display: inline\">" + "\r\n";
            // The raw Iterator yields Object, hence the cast. Any value in the map that is not an
            // IpRange would throw ClassCastException here.
            IpRange range = (IpRange) iterator.next();
            // The range is shown as its start and end addresses in textual host form, separated by
            // " - ".
            page += "" + range.getStartAddress().getHostAddress() + " - " +
                    range.getEndAddress().getHostAddress();
            // The range description is used as its id, both in the hidden field posted for removal
            // and in the id count below.
            page += "<input type=\"hidden\" value=\"" + range.getDescription() +
                    "\" name=\"id\"/>&#160;<input type=\"submit\" value=\"Remove IP range\" "+
                    "name=\"submitRemoveIPButtonName\" "+
                    "STYLE=\"font-size:8pt\">" + "\r\n";
            page += "</form>" + "\r\n";
            page += "</font></td>" + "\r\n";
            page += "</tr>" + "\r\n";
            // The description must parse as a decimal integer, or NumberFormatException propagates
            // out of this method and no page is returned. For example, ranges with ids "2" and "7"
            // leave highestId at 7.
            if(Integer.parseInt(range.getDescription()) > highestId)
            {
                highestId = Integer.parseInt(range.getDescription());
            }
        }
        page += "<tr>" + "\r\n";
        page += "<td colspan=\"2\">" + "\r\n";
        // One more than the largest existing id. Ids 2 and 7 give 8, and no ranges give 1, so gaps
        // left by removed ranges are not reused.
        int nextId = highestId + 1;
        page += "<form name=\"form\" method=\"POST\" "+
                "enctype=\"x-www-form-urlencoded\" "+
                "action=\"doAddIPrange.htm\" "+
                "target=\"_self\">" + "\r\n";
        // The add form posts the precomputed id with the start and end address fields to
        // doAddIPrange.htm.
        page += "<input type=\"hidden\" value=\"" + nextId +
                "\" name=\"id\"/><input type=\"text\" value=\"\" name=\"ipstart\"/>"+
                "&#032;&#045;&#032;<input type=\"text\" value=\"\" name=\"ipend\"/>"+
                "&#032;&#032;<input type=\"submit\" value=\"Add IP range\" "+
                "name=\"submitIPButtonName\" "+
                "STYLE=\"font-size:8pt\">" + "\r\n";
        page += "</form>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr><td colspan=\"2\"><hr/></td></tr>" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<form name=\"form\" method=\"POST\" "+
                "enctype=\"x-www-form-urlencoded\" "+
                "action=\"monitor.htm\" "+
                "target=\"_self\">" + "\r\n";
        page += "</form>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "</table>" + "\r\n";
        page += "</font>" + "\r\n";
        page += "</body>\r\n";
        page += "</html>\r\n";

        // The same header block as the other pages, except that no Last-Modified header is sent
        // for this page.
        String response = "";
        response += headersNoCache();
        response += htmlContentTypeHeader();
        response += pageContentLengthHeader(page);
        response += "\r\n";
        if(httpRequestType.equalsIgnoreCase("HEAD"))
        {
            return response;
        }
        return response + page;
    }

    /**
     * Banner and menu shown on top of the management pages. The settings
     * links are only offered when settings may be changed from this request.
     */
    private String navigationHeader()
    {
        // Builds the banner and link menu placed at the top of the logout, password and settings
        // pages. The menu depends on the settings and on whether this responder's request is
        // local.
        String page = "";
        page += "<script>\r\n";
        page += "function openWin( strPage ) {\r\n";
        page += "window.open(strPage,\"supportWin\");\r\n";
        page += "}\r\n";
        page += "</script>\r\n";
        page += "<table border=\"0\" cellpadding=\"0\" "+
                "cellspacing=\"0\" "+
                "width=\"700\">" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td><img height=\"70\" width=\"600\" src=\"pRTIBanner.gif\" align=\"top\"><br>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td>" + "\r\n";
        page += "<ul>" + "\r\n";
        page += "<font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\" size=\"2\">";
        // The full menu, with Home, Password, Settings, Log out and Support, is shown when
        // settings may be changed from anywhere.
        if(!config.isChangeSettingsLocalOnly())
        {
            page += "<b>Logged in to</b>: " + config.getCanonicalHost() + " (" +
                    config.getHostAddress() +
                    ") [<a href=\"/monitor.htm\">Home</a>] [<a href=\"/changepwd.htm\">Password</a>] "+
                    "[<a href=\"/settings.htm\">Web access settings</a>] [<a href=\"/logout.htm\">Log out</a>] "+
                    "[<a href=\"javascript:openWin('http://support.vendor.example/support.asp')\">Support</a>]</font>" +
                    "\r\n";
        }
        else if(config.isChangeSettingsLocalOnly() && config.isLocalRequest(request))
        {
            // When changes are restricted to localhost, a request that config.isLocalRequest
            // accepts as local gets the same full menu as the first branch.
            page += "<b>Logged in to</b>: " + config.getCanonicalHost() + " (" +
                    config.getHostAddress() +
                    ") [<a href=\"/monitor.htm\">Home</a>] [<a href=\"/changepwd.htm\">Password</a>] "+
                    "[<a href=\"/settings.htm\">Web access settings</a>] [<a href=\"/logout.htm\">Log out</a>] "+
                    "[<a href=\"javascript:openWin('http://support.vendor.example/support.asp')\">Support</a>]</font>" +
                    "\r\n";
        }
        else
        {
            // A remote request under the localhost-only rule sees only Log out and Support, so the
            // pages that change settings are not linked.
            page += "<b>Logged in to</b>: " + config.getCanonicalHost() + " (" +
                    config.getHostAddress() +
                    ") [<a href=\"/logout.htm\">Log out</a>] "+
                    "[<a href=\"javascript:openWin('http://support.vendor.example/support.asp')\">Support</a>]</font>" +
                    "\r\n";
        }
        page += "</ul>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        // The table is closed only after the menu row, so callers append their own content below a
        // complete block.
        return page + "</table>" + "\r\n";
    }

    public String actionPage(String message, String buttonText,
                              String action, String httpRequestType)
    {
        // Builds a generic message page: the banner, a bold message and one button that sends a
        // GET to the given action. The caller supplies all three strings, and they are inserted as
        // given.
        String page = "";
        page += "<html>\r\n";
        page += "<head>\r\n";
        page += "<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"></meta>\r\n";
        page += "<title>" + config.getApplicationName() + "</title>" + "\r\n";
        page += "</head>\r\n";
        page += "<body bgcolor=\"white\" "+
                "topmargin=\"0\" "+
                "leftmargin=\"0\" " +
                "marginwidth=\"0\" "+
                "marginheight=\"0\">" + "\r\n";
        page += "<table border=\"0\" cellpadding=\"0\" "+
                "cellspacing=\"0\" "+
                "width=\"600\" "+
                "align=\"left\">" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td><img height=\"70\" width=\"600\" src=\""+
                config.getBannerImage() + "\" align=\"top\"><br/>" +
                "\r\n";
        page += "<center>";
        page += "<p><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\"><b>" + message +
                "</b></font><br/><br/></p>" + "\r\n";
        page += "</center>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr>" + "\r\n";
        // The form target is the caller's action string, submitted as GET with the hidden url
        // field below.
        page += "<form name=\"form\" method=\"GET\" "+
                "enctype=\"x-www-form-urlencoded\" "+
                "action=\"" + action + "\" "+
                "target=\"_self\">" + "\r\n";
        page += "<td colspan=\"2\" align=\"right\">" + "\r\n";
        page += "<center>" + "\r\n";
        // The hidden url value "/" and the caller's button label are the only data the button
        // submits.
        page += "<p><input type=\"hidden\" value=\"/\" name=\"url\">"+
                "<input type=\"submit\" name=\"Button\" value=\"" + buttonText +
                "\" STYLE=\"font-size:8pt\"></p>" + "\r\n";
        page += "</center>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</form>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "</table>" + "\r\n";
        page += "</body>\r\n";
        page += "</html>\r\n";

        String response = "";
        response += headersNoCache();
        response += htmlContentTypeHeader();
        // Same no-cache header block as loginPage, with the configured Last-Modified.
        response += lastModifiedHeader(config.getLastModified().toString());
        response += pageContentLengthHeader(page);
        response += "\r\n";
        if(httpRequestType.equalsIgnoreCase("HEAD"))
        {
            return response;
        }
        return response + page;
    }

    public String framesetPage(String sessionId, String httpRequestType)
    {
        // Builds a two-frame page: a banner frame on top and an applet frame below. The browser
        // fetches each frame's URL as a separate request. This response is also where the session
        // cookie is set.
        String page = "";
        page += "<html>\r\n";
        page += "<head>\r\n";
        page += "<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"></meta>\r\n";
        page += "<title>" + config.getApplicationName() + "</title>" + "\r\n";
        page += "</head>\r\n";
        // rows="100,*" gives the first frame a height of 100 pixels and the rest of the window to
        // the second.
        page += "<frameset rows=\"100,*\">" + "\r\n";
        page += "<frame name=\"bannerframe\" SRC=\"/thebannerframe.htm\" "+
                "SCROLLING=\"no\" MARGINHEIGTH=\"0\" FRAMEBORDER=\"0\"/>" + "\r\n";
        page += "<frame name=\"appletframe\" SRC=\"/theappletframe.htm\" "+
                "SCROLLING=\"no\" MARGINHEIGTH=\"0\" FRAMEBORDER=\"0\"/>" + "\r\n";
        page += "</frameset>" + "\r\n";
        page += "</html>\r\n";

        String response = "";
        // The one-year Expires from headersWithExpiry is followed by the cookie, Last-Modified,
        // Content-Length and Cache-control no-cache, so both an expiry and a no-cache header are
        // sent.
        response += headersWithExpiry();
        response += htmlContentTypeHeader();
        // The session id is set as a cookie on this response, so the frame requests that follow
        // can send it back.
        response += sessionCookieHeader(sessionId);
        response += lastModifiedHeader(config.getLastModified().toString());
        response += pageContentLengthHeader(page);
        response += noCacheHeader();
        response += "\r\n";
        if(httpRequestType.equalsIgnoreCase("HEAD"))
        {
            return response;
        }
        return response + page;
    }

    public String bannerFramePage(String sessionId, String httpRequestType)
    {
        // Builds the banner frame: banner image, host details and the same three-way menu as
        // navigationHeader. Its links use target _parent so that following them replaces the whole
        // frameset, not just this frame.
        String page = "";
        page += "<html>\r\n";
        page += "<head>\r\n";
        page += "<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"></meta>\r\n";
        page += "<title>" + config.getApplicationName() + "</title>" + "\r\n";
        page += "<script>\r\n";
        page += "function openWin( strPage ) {\r\n";
        page += "window.open(strPage,\"supportWin\");\r\n";
        page += "}\r\n";
        page += "</script>\r\n";
        page += "</head>\r\n";
        page += "<body bgcolor=\"white\" "+
                "topmargin=\"0\" "+
                "leftmargin=\"0\" " +
                "marginwidth=\"0\" "+
                "marginheight=\"0\">" + "\r\n";
        page += "<table border=\"0\" cellpadding=\"0\" "+
                "cellspacing=\"0\" "+
                "align=\"left\">" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td><img height=\"70\" width=\"600\" src=\"pRTIBanner.gif\" align=\"top\"><br>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td>" + "\r\n";
        page += "<ul>" + "\r\n";
        page += "<font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\" size=\"2\">";
        // Same conditions as navigationHeader: the full menu unless changes are limited to
        // localhost and config.isLocalRequest rejects this request.
        if(!config.isChangeSettingsLocalOnly())
        {
            page += "<b>Logged in to</b>: " + config.getCanonicalHost() + " (" +
                    config.getHostAddress() +
                    ") [<a href=\"/monitor.htm\" target=\"_parent\">Home</a>] "+
                    "[<a href=\"/changepwd.htm\" target=\"_parent\">Password</a>] "+
                    "[<a href=\"/settings.htm\" target=\"_parent\">Web access settings</a>] "+
                    "[<a href=\"/logout.htm\" target=\"_parent\">Log out</a>] "+
                    "[<a href=\"javascript:openWin('http://support.vendor.example/support.asp')\">Support</a>]</font>" +
                    "\r\n";
        }
        else if(config.isChangeSettingsLocalOnly() && config.isLocalRequest(request))
        {
            page += "<b>Logged in to</b>: " + config.getCanonicalHost() + " (" +
                    config.getHostAddress() +
                    ") [<a href=\"/monitor.htm\" target=\"_parent\">Home</a>] "+
                    "[<a href=\"/changepwd.htm\" target=\"_parent\">Password</a>] "+
                    "[<a href=\"/settings.htm\" target=\"_parent\">Web access settings</a>] "+
                    "[<a href=\"/logout.htm\" target=\"_parent\">Log out</a>] "+
                    "[<a href=\"javascript:openWin('http://support.vendor.example/support.asp')\">Support</a>]</font>" +
                    "\r\n";
        }
        else
        {
            // A remote request under the localhost-only rule gets only Log out and Support here as
            // well.
            page += "<b>Logged in to</b>: " + config.getCanonicalHost() + " (" +
                    config.getHostAddress() +
                    ") [<a href=\"/logout.htm\" target=\"_parent\">Log out</a>] "+
                    "[<a href=\"javascript:openWin('http://support.vendor.example/support.asp')\">Support</a>]</font>" +
                    "\r\n";
        }
        page += "</font>";
        page += "</ul>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "</table>" + "\r\n";
        page += "</body>\r\n";
        page += "</html>\r\n";

        String response = "";
        // This header block is built by hand: status, Server and Date with no Expires header, then
        // type, cookie, Last-Modified, length and no-cache.
        response += statusOkHeader();
        response += serverHeader();
        response += dateHeader();
        response += htmlContentTypeHeader();
        // The session cookie is sent again with this frame's response, carrying the sessionId
        // passed in.
        response += sessionCookieHeader(sessionId);
        response += lastModifiedHeader(config.getLastModified().toString());
        response += pageContentLengthHeader(page);
        response += noCacheHeader();
        response += "\r\n";
        if(httpRequestType.equalsIgnoreCase("HEAD"))
        {
            return response;
        }
        return response + page;
    }

    public String appletFramePage(String sessionId, String httpRequestType)
    {
        // The initial capacities of 500 and 700 only size the buffers at the start; both grow as
        // needed when text is appended.
        StringBuffer page = new StringBuffer(500);
        page.append("<html>\r\n");
        page.append("<head>\r\n");
        page.append("<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"></meta>\r\n");
        page.append("<title>" + config.getApplicationName() + "</title>" + "\r\n");
        page.append("</head>\r\n");
        page.append("<body bgcolor=\"white\" "+
                    "topmargin=\"0\" "+
                    "leftmargin=\"0\" " +
                    "marginwidth=\"0\" "+
                    "marginheight=\"0\">" + "\r\n");
        // The applet is named after the application. Its class and archive come from config, and
        // it fills the whole frame.
        page.append("<applet name=\"" + config.getApplicationName() +
                    "\" height=\"100%\" width=\"100%\" code=\"" + config.getAppletCode() +
                    "\" archive=\"" + config.getAppletArchive() + "\">" + "\r\n");
        page.append("<PARAM name=\"codebase\" value=\".\"/>\r\n");
        page.append("<PARAM name=\"cache_option\" value=\"Plugin\"/>\r\n");
        // cache_archive repeats the archive setting, so the plugin caches the same jar that the
        // archive attribute loads.
        page.append("<PARAM name=\"cache_archive\" value=\"" +
                    config.getAppletArchive() + "\"/>" + "\r\n");
        // cache_version is set to the host address from config, so that value is what the plugin
        // compares when it decides whether its cached jar is current.
        page.append("<PARAM name=\"cache_version\" value=\"" +
                    config.getHostAddress() + "\"/>" + "\r\n");
        page.append("</applet>");
        page.append("</body>");
        page.append("</html>\r\n");

        StringBuffer response = new StringBuffer(700);
        response.append(headersWithExpiry());
        response.append(htmlContentTypeHeader());
        response.append(sessionCookieHeader(sessionId));
        response.append(lastModifiedHeader(config.getLastModified().toString()));
        response.append(noCacheHeader());
        // Here the length goes through contentLengthHeader. The int from page.length() widens to
        // long, and the value matches what pageContentLengthHeader would give for the same text.
        response.append(contentLengthHeader(page.length()));
        response.append("\r\n");
        // HEAD returns the headers only. The page buffer was still built so that its length could
        // be reported.
        if(httpRequestType.equalsIgnoreCase("HEAD"))
        {
            return response.toString();
        }
        response.append(page);
        return response.toString();
    }

    public String redirectToLogoutPage(String message, String httpRequestType)
    {
        // Builds a message page that sends the browser to the logout URL: automatically after two
        // seconds, or at once when OK is pressed.
        String page = "";
        String logoutUrl;
        if(config.getSslSetting().equals("on"))
        {
            logoutUrl = "https://" + config.getHostAddress() + ":" +
                        config.getHttpsPort() + "/dologout.htm";
        }
        else
        {
            logoutUrl = "http://" + config.getHostAddress() + ":" +
                        config.getHttpPort() + "/dologout.htm";
        }
        page += "<html>\r\n";
        page += "<head>\r\n";
        page += "<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"></meta>\r\n";
        // The Refresh meta tag sends the browser to the logout URL after a 2-second delay, with no
        // user action needed.
        page += "<meta HTTP-EQUIV=\"Refresh\" content=\"2;URL=" + logoutUrl +
                "\"></meta>" + "\r\n";
        page += "<title>" + config.getApplicationName() + "</title>" + "\r\n";
        page += "</head>\r\n";
        page += "<body bgcolor=\"white\" "+
                "topmargin=\"0\" "+
                "leftmargin=\"0\" " +
                "marginwidth=\"0\" "+
                "marginheight=\"0\">" + "\r\n";
        page += "<table border=\"0\" cellpadding=\"0\" "+
                "cellspacing=\"0\" "+
                "width=\"600\" "+
                "align=\"left\">" + "\r\n";
        page += "<tr>" + "\r\n";
        page += "<td><img height=\"70\" width=\"600\" src=\""+
                config.getBannerImage() + "\" align=\"top\"><br/>" +
                "\r\n";
        page += "<center>";
        page += "<p><font face=\"Arial,Helvetica,Geneva,"+
                "Swiss,SunSans-Regular\"><b>" + message +
                "</b></font><br/><br/></p>" + "\r\n";
        page += "</center>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "<tr>" + "\r\n";
        // The OK button sends a GET to the same absolute logout URL, so the user can skip the
        // wait.
        page += "<form name=\"form\" method=\"GET\" "+
                "enctype=\"x-www-form-urlencoded\" "+
                "action=\"" + logoutUrl + "\" "+
                "target=\"_self\">" + "\r\n";
        page += "<td colspan=\"2\" align=\"right\">" + "\r\n";
        page += "<center>" + "\r\n";
        page += "<p><input type=\"hidden\" value=\"/\" name=\"url\">"+
                "<input type=\"submit\" name=\"Button\" value=\"OK\" "+
                "STYLE=\"font-size:8pt\"></p>" + "\r\n";
        page += "</center>" + "\r\n";
        page += "</td>" + "\r\n";
        page += "</form>" + "\r\n";
        page += "</tr>" + "\r\n";
        page += "</table>" + "\r\n";
        page += "</table>" + "\r\n";
        page += "</body>\r\n";
        page += "</html>\r\n";

        String response = "";
        // Same no-cache header block as the other message pages, with the configured
        // Last-Modified.
        response += headersNoCache();
        response += htmlContentTypeHeader();
        response += lastModifiedHeader(config.getLastModified().toString());
        response += pageContentLengthHeader(page);
        response += "\r\n";
        if(httpRequestType.equalsIgnoreCase("HEAD"))
        {
            return response;
        }
        return response + page;
    }

    private String htmlContentTypeHeader()
    {
        return "Content-Type: text/html\r\n";
    }

    private String acceptRangesHeader()
    {
        return "Accept-Ranges: bytes\r\n";
    }

    private String connectionHeader()
    {
        return "Connection: Keep-Alive\r\n";
    }

    private String keepAliveHeader()
    {
        return "Keep-Alive: timeout=15, max=100\r\n";
    }

    private String gifContentTypeHeader()
    {
        return "Content-Type: Image/Gif\r\n";
    }

    private String jarContentTypeHeader()
    {
        return "Content-Type: application/x-java-archive \r\n";
    }

    private String fileContentLengthHeader(File file)
    {
        // File.length() returns 0 for a file that does not exist, which would produce
        // "Content-Length: 0".
        return "Content-Length: " + file.length() + "\r\n";
    }

    private String pageContentLengthHeader(String page)
    {
        // Counts the characters of the page String and is used for every HTML page except
        // appletFramePage.
        return "Content-Length: " + page.length() + "\r\n";
    }

    private String contentLengthHeader(long length)
    {
        return "Content-Length: " + length + "\r\n";
    }

    private String statusOkHeader()
    {
        // Every header block built here starts with this line, so each page response is sent as
        // 200 OK.
        return "HTTP/1.1 200 OK\r\n";
    }

    private String serverHeader()
    {
        // The Server value is the application name, a slash, and the configured host address.
        return "Server: " + config.getApplicationName() + "/" + config.getHostAddress() + "\r\n";
    }

    private String dateHeader()
    {
        // Offsetting by zero years gives the current time in GMT.
        String date = formatDateYearsAhead(0);
        return "Date: " + date + "\r\n";
    }

    private String fileLastModifiedHeader(File file)
    {
        // File.lastModified() returns 0 for a missing file, so the header would show the start of
        // the epoch in GMT.
        String date = formatDate(file.lastModified());
        return "Last-Modified: " + date + "\r\n";
    }

    private String lastModifiedHeader(String date)
    {
        // The date text is inserted unchanged, so its format is whatever the caller passes in.
        return "Last-Modified: " + date + "\r\n";
    }

    private String sessionCookieHeader(String sessionId)
    {
        // The cookie carries only name and value, with no attributes, so the browser keeps it for
        // the session with its default scope.
        return "Set-Cookie: prtiMonitorSession=" + sessionId + "\r\n";
    }

    private String noCacheHeader()
    {
        return "Cache-control: no-cache\r\n";
    }

    private String expiresNextYearHeader()
    {
        // The content is marked as expiring one year after now, so caches may keep it that long.
        String date = formatDateYearsAhead(1);
        return "Expires: " + date + "\r\n";
    }

    private String expiresNowHeader()
    {
        // The same value as the Date header, which tells caches that the response is already
        // stale.
        String date = formatDateYearsAhead(0);
        return "Expires: " + date + "\r\n";
    }

    /**
     * Status line and common headers for a page that expires at once.
     */
    private String headersNoCache()
    {
        // Used by the login, logout, password, settings and message pages: no-cache together with
        // an Expires equal to Date.
        String headers = "";
        headers += statusOkHeader();
        headers += serverHeader();
        headers += dateHeader();
        headers += noCacheHeader();
        return headers + expiresNowHeader();
    }

    /**
     * Status line and common headers for content that expires in a year.
     */
    private String headersWithExpiry()
    {
        // Used by sendJar, sendFile, framesetPage and appletFramePage. The one-year Expires lets
        // clients cache the content.
        String headers = "";
        headers += statusOkHeader();
        headers += serverHeader();
        headers += dateHeader();
        return headers + expiresNextYearHeader();
    }

    /**
     * Formats the current time, moved the given number of years ahead, in GMT.
     */
    private String formatDateYearsAhead(int years)
    {
        // Starts from the current moment. The default time zone here only affects the year
        // arithmetic, because the output zone is set separately below.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // Adds years to the calendar year field. With the lenient default calendar, a February 29
        // moved into a non-leap year becomes March 1.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + years);
        String pattern = "EEE d MMM yyyy HH:mm:ss z";
        // The FULL styles and English locale only decide which formatter is returned. applyPattern
        // below replaces the style's pattern, and the locale keeps day and month names in English.
        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateTimeInstance(
                DateFormat.FULL, DateFormat.FULL, Locale.ENGLISH);
        // Output is always in GMT, whatever the server's own zone is, which the z field then shows
        // as the zone name.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The pattern gives abbreviated weekday, day of month without padding, abbreviated month,
        // four-digit year, 24-hour time and zone, all separated by spaces.
        format.applyPattern(pattern);
        return format.format(calendar.getTime());
    }

    /**
     * Formats the given time in milliseconds in GMT.
     */
    private String formatDate(long millis)
    {
        // Same formatting as formatDateYearsAhead, but for a given instant in epoch milliseconds
        // instead of the current time.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // The calendar is set to the exact millisecond passed in. A value of 0 formats as the
        // start of the epoch.
        calendar.setTimeInMillis(millis);
        String pattern = "EEE d MMM yyyy HH:mm:ss z";
        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateTimeInstance(
                DateFormat.FULL, DateFormat.FULL, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        format.applyPattern(pattern);
        return format.format(calendar.getTime());
    }
}
