/*
 * Wraps the app's HTTP calls to a web server that keeps its session in cookies. Every request
 * method first checks connectivity. If the static cookie store is empty, or the server answers
 * 302, the method calls login with the credentials from Preferences and, when that returns 0,
 * calls itself again with the same arguments. login posts the credentials, copies each Set-Cookie
 * value into the shared CookieManager, and turns the response body into an integer code, switching
 * the server base address on MyApplication when asked. logOut ends the session and empties the
 * store; checkUrl only probes an address.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import ro.pellenex.pelleNex.MyApplication;

/**
 * Everything that holds state is static, so the cookie store, the saved context and the login
 * retry counter are shared by all callers in the process.
 */
public class HttpRequests {
	
	/**
	 * Response header whose values login parses into cookies after a 200 answer.
	 */
	private static final String COOKIES_HEADER = "Set-Cookie";
	/**
	 * Filled only by login and emptied by logOut; its cookies are joined into the Cookie header of
	 * each request. Whether it is empty decides if a request method logs in before sending.
	 */
	private static CookieManager cookieManager = new CookieManager();
	private static final String TAG = "HttpReq";
	private static Handler mHandler;
	private static Context mContext;
	private static boolean lock;
	public final static int SUCCESS = 0;
	public final static int FAILED = 1;
	public final static int NO_RIGHT = 2;
	public final static int ERROR = 3;
	private static boolean resend = false;
	private static String JSON_ToSend = "";
	private Preference preferences;
	/**
	 * Milliseconds; every method uses this value for both the connect and the read timeout.
	 */
	private static final int CONNECTION_TIMEOUT = 60000; // 60 sec
	private static final int READ_TIMEOUT = 60000; // 60 sec
	/**
	 * Counts consecutive non-200 login answers across calls and is set back to 0 only in login's
	 * give-up branch.
	 */
	public static int loginRetries = 0;
	private Boolean canget = true;
	

//	POST: sends the pairs as a form body and returns the response text
	public static String POST(Context mm, String partialLink, List<NameValuePair> nameValuePairs) {
		URL url;
		InputStream inputStream = null;
		// Stays "" when offline, when a re-login does not return 0, or on any status other than
		// 200 or 302; "exception" marks a malformed URL or an I/O failure.
		String result = "";

		if (ConnectionDetector.isConnectingToInternet(mm)){
			MyApplication app = (MyApplication) mm.getApplicationContext();

	        // With no session cookies the else branch logs in and calls POST again; once login has
	        // stored cookies, that second call takes this branch.
	        if(cookieManager != null && cookieManager.getCookieStore().getCookies().size() > 0){

				try {
					url = new URL(partialLink);
					EcoLog.d(TAG, "JSON URL:" + url.toString());
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return "exception";
				}
				HttpURLConnection urlConnection;
				try {
					urlConnection = (HttpURLConnection) url.openConnection();
					// Each cookie is rendered by HttpCookie.toString and joined with ";", so
					// cookies a=1 and b=2 give the header "a=1;b=2".
					urlConnection.setRequestProperty("Cookie", TextUtils.join(";",  cookieManager.getCookieStore().getCookies()));
					urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
					urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
		            urlConnection.setRequestMethod("POST");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setUseCaches(false);
					// Uri.Builder percent-encodes names and values and joins the pairs with "&",
					// e.g. a=1 and b="x y" give "a=1&b=x%20y". With no pairs appended
					// getEncodedQuery returns null and no body is written.
					Uri.Builder builder = new Uri.Builder();
					if(nameValuePairs!=null && nameValuePairs.size()>0) {
						for(NameValuePair pair : nameValuePairs) {
							builder.appendQueryParameter(pair.getName(), pair.getValue());
						}
					}
					String query = builder.build().getEncodedQuery();
					if (query!=null) {
						OutputStream os = urlConnection.getOutputStream();
						BufferedWriter writer = new BufferedWriter(
								new OutputStreamWriter(os, "UTF-8"));
						writer.write(query);
						writer.flush();
						writer.close();
						os.close();
					}
					// If a body was written, getOutputStream has already opened the connection and
					// this call changes nothing; without a body the connection opens here.
					urlConnection.connect();
				} catch (IOException e) {
					e.printStackTrace();
					return "exception";
				}

				//Deal with the user authentication at the very first call:
				try {
					// Reading the status sends the request; the switch then picks how the body is
					// read or whether to log in again.
					int status = urlConnection.getResponseCode();

					switch (status) {
						case HttpURLConnection.HTTP_OK:  //Success
							inputStream = urlConnection.getInputStream();
							// readLine strips line terminators, so a body of "a\nb" comes back as
							// "ab"; bytes are decoded with the platform default charset.
							BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
							StringBuilder sb = new StringBuilder();
							String line;
							while((line = bf.readLine()) != null)
								sb.append(line);
							result = sb.toString();
							break;
						// A 302 is treated as an expired session: log in again and, only if login
						// returns 0, repeat the whole POST; otherwise result stays "".
						case HttpURLConnection.HTTP_MOVED_TEMP: //redirect: log in again and retry
							Preferences preferences = new Preferences(mm);
							// The first element is passed to login as the username and the second
							// as the password.
							String[] credentials = preferences.getPrivateUserInfo();
							int loggedIn = login(credentials[0], credentials[1], mm);
							if(loggedIn ==0) {
								result = POST(mm, partialLink, nameValuePairs);
							}
							break;
						default:
							result = "";
							break;
					}

				} catch (IOException e) {
					e.printStackTrace();
					return "exception";
				} finally {
					// Runs after the recursive retry has returned as well, so this connection is
					// always closed before the method returns.
					urlConnection.disconnect();
				}
			}else{
				// No cookies yet: log in first, then send the request once the session exists.
				Preferences preferences = new Preferences(mm);
				String[] credentials = preferences.getPrivateUserInfo();
				int loggedIn = login(credentials[0], credentials[1], mm);
				if(loggedIn ==0) {
					result = POST(mm, partialLink, nameValuePairs);
				}
			}

		}
		return result;

	}
	
	
	//----------------------------------------------------------------------------
	
	
//	DOWNLOAD: saves the response as a file and returns its name, "" if nothing was saved
	public static String download(Context mm, String partialLink, List<NameValuePair> nameValuePairs, String filename) {
		URL url;
		InputStream inputStream = null;
		// Holds the saved file name, "" when nothing was saved, or "exception" when the URL is
		// malformed or reading the status or writing the file throws.
		String result = "";
		if (ConnectionDetector.isConnectingToInternet(mm)){
	        if(cookieManager != null && cookieManager.getCookieStore().getCookies().size() > 0){
				try {
					try {
						// The encoded pairs are appended as they stand, with no "?" added, so
						// ".../Get?" plus id=5 gives ".../Get?id=5". URLEncodedUtils joins the
						// pairs with "&" and encodes spaces as "+".
						String paramString = nameValuePairs!=null?URLEncodedUtils.format(nameValuePairs, "utf-8"):"";
						url = new URL(partialLink + paramString);
						EcoLog.d(TAG, "JSON URL:" + url.toString());
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return "exception";
					}

					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestProperty("Cookie", TextUtils.join(";",  cookieManager.getCookieStore().getCookies()));
					urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
					urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
		            urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setUseCaches(false);
					 urlConnection.setRequestProperty("Content-Type", "application/json");
					// An IOException from opening or connecting is not caught by the inner try; it
					// reaches the outer catch, and result stays "".
					urlConnection.connect();

					//Deal with the user authentication at the very first call:
					try {
						int status = urlConnection.getResponseCode();
						switch (status) {
							case HttpURLConnection.HTTP_OK:		//Success
								String filenameHeader = urlConnection.getHeaderField("Content-Disposition");
								String filenameCombined = "";
								// The name starts 10 characters past "filename=", skipping the
								// nine of that word and an opening quote, and drops the last
								// character. For example, attachment; filename="Report 1.pdf"
								// yields Report 1.pdf, which becomes Report_1.pdf. An index of 0
								// is not accepted.
								int filename_index = filenameHeader!=null ? filenameHeader.indexOf("filename=") : -1;
								if (filename_index > 0) {
									filenameCombined = filenameHeader.substring(filename_index+10, filenameHeader.length()-1);
								}
								filenameCombined = filenameCombined.replaceAll(" ", "_"); //Spaces become underscores
								// ".*?" is lazy and matches nothing, so each "/" on its own
								// becomes "-": "a/b" turns into "a-b".
								filenameCombined = filenameCombined.replaceAll("/.*?", "-"); //Slashes become dashes, so the name is not read as a path
								if (!filenameCombined.equals("")) {
									// When "utf-8" appears past the first character, the caller's
									// name is kept. For example, filename="x"; filename*=utf-8''x
									// parses to x"; filename*=utf-8''x, which contains it.
									int lastindex = filenameCombined.lastIndexOf("utf-8");
									filename = lastindex > 0? filename: filenameCombined;
								}
								// Set before the body is read; if writing fails, the inner catch
								// returns "exception" instead.
								result = filename;
								inputStream = urlConnection.getInputStream();

								File outputFile;
								// On API level 30 and above the file goes to the app's private
								// files directory; on older versions it goes to the public
								// Downloads directory.
								if (Build.VERSION.SDK_INT >= 30) {
									File dataDirectory = mm.getFilesDir();
									outputFile = new File(dataDirectory, filename);
								}
								else {
									File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
									outputFile = new File(downloadDirectory, filename);
								}
								// FileOutputStream truncates an existing file, so a second
								// download under the same name replaces the first.
								if (!outputFile.exists()) outputFile.createNewFile();
								FileOutputStream fosOut = new FileOutputStream(outputFile);
								try {
									byte [] data = new byte[32768];
									int byteCount;
									// Copies in 32 KiB chunks until read returns -1 at the end of
									// the stream.
									while((byteCount = inputStream.read(data)) > 0){
										fosOut.write(data, 0, byteCount);
									}
								} catch (IOException e) {
									// A partial file is closed and deleted before the exception is
									// rethrown to the catch below, which returns "exception".
									fosOut.close();
									outputFile.delete();
									throw e;
								}
								fosOut.close();
								inputStream.close();

								break;
							// Re-login and repeat, passing on the name the header may already have
							// replaced.
							case HttpURLConnection.HTTP_MOVED_TEMP: //redirect: log in again and retry

								Preferences preferences = new Preferences(mm);
								String[] credentials = preferences.getPrivateUserInfo();
								int loggedIn = login(credentials[0], credentials[1], mm);
								if(loggedIn ==0) {
									result = download(mm, partialLink, nameValuePairs, filename);
								}
								break;
							default:
								break;
						}


					} catch (IOException e) {
						e.printStackTrace();
						return "exception";
					} finally {
						urlConnection.disconnect();
					}
				} catch (Exception e) {
					// Connection and unexpected errors keep the result gathered so far
				}
			}else{
				Preferences preferences = new Preferences(mm);
				String[] credentials = preferences.getPrivateUserInfo();
				int loggedIn = login(credentials[0], credentials[1], mm);
				if(loggedIn ==0) {
					result = download(mm, partialLink, nameValuePairs, filename);
				}
			}
		}
		return result;
	}
	
	
	//-----------------------------------------------------------------------------
	
	/**
	 *
	 * This is used for downloading files from URL's
	 * that have to be Authorised via a Cookie.
	 *
	 * @param mm this applications context
	 * @param partialLink The URL to request
	 * @param nameValuePairs The name/value pairs that are being sent as parameters to URL
	 * @param filename The name of the file that you are saving off.
	 * @return A File Object Reference if successful, otherwise null.
	 */
	public static File downloadFile(Context mm, String partialLink, List<NameValuePair> nameValuePairs, String filename) {
		URL url;
		InputStream inputStream = null;
		// Stays null offline, when a re-login does not return 0, on any status other than 200 or
		// 302, and on every caught failure.
		File outputFile = null;

		if (ConnectionDetector.isConnectingToInternet(mm)){
	        if(cookieManager != null && cookieManager.getCookieStore().getCookies().size() > 0){
				try {
					try {
						String paramString = nameValuePairs!=null?URLEncodedUtils.format(nameValuePairs, "utf-8"):"";
						url = new URL(partialLink + paramString);
						EcoLog.d(TAG, "JSON URL:" + url.toString());
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					}

					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestProperty("Cookie", TextUtils.join(";",  cookieManager.getCookieStore().getCookies()));
					urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
					urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
		            urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setUseCaches(false);
					 urlConnection.setRequestProperty("Content-Type", "application/json");
					urlConnection.connect();

					//Deal with the user authentication at the very first call:
					try {
						int status = urlConnection.getResponseCode();
						switch (status) {
							case HttpURLConnection.HTTP_OK:		//Success
								String filenameHeader = urlConnection.getHeaderField("Content-Disposition");
								String filenameCombined = "";
								int filename_index = filenameHeader!=null ? filenameHeader.indexOf("filename=") : -1;
								// Same name parsing as in download: skip "filename=" and its
								// quote, drop the last character, then replace spaces and slashes.
								if (filename_index > 0) {
									filenameCombined = filenameHeader.substring(filename_index+10, filenameHeader.length()-1);
								}
								filenameCombined = filenameCombined.replaceAll(" ", "_"); //Spaces become underscores
								filenameCombined = filenameCombined.replaceAll("/.*?", "-"); //Slashes become dashes, so the name is not read as a path
								if (!filenameCombined.equals("")) {
									int lastindex = filenameCombined.lastIndexOf("utf-8");
									filename = lastindex > 0? filename: filenameCombined;
								}
								inputStream = urlConnection.getInputStream();

								// Files go to a "pdfs" folder in the app's cache directory, which
								// the system may clear when storage runs low.
								File outputFileDirectory = new File(mm.getCacheDir(), "pdfs/");

								//Check the directory path for the file and create the parent directories
								//if necessary.
								outputFile = new File(outputFileDirectory + "/", filename);
								// mkdirs creates cache/pdfs on first use and leaves an existing
								// folder alone; its boolean result is not checked.
								outputFile.getParentFile().mkdirs(); //Ensure the parent's exist...
								if (!outputFile.exists()) outputFile.createNewFile();
								FileOutputStream fosOut = new FileOutputStream(outputFile);
								try {
									byte [] data = new byte[32768];
									int byteCount;
									while((byteCount = inputStream.read(data)) > 0){
										fosOut.write(data, 0, byteCount);
									}
								} catch (IOException e) {
									fosOut.close();
									// The reference still points at the deleted file, but the
									// rethrow reaches the catch that returns null, so it is never
									// handed out.
									outputFile.delete();
									throw e;
								}
								fosOut.close();
								inputStream.close();

								break;
							case HttpURLConnection.HTTP_MOVED_TEMP: //redirect: log in again and retry
								Preferences preferences = new Preferences(mm);
								String[] credentials = preferences.getPrivateUserInfo();
								int loggedIn = login(credentials[0], credentials[1], mm);
								if(loggedIn ==0) {
									// The retry's result replaces outputFile, so a failed second
									// attempt returns null.
									outputFile = downloadFile(mm, partialLink, nameValuePairs, filename);
								}
								break;
							default:
								break;
						}

					} catch (IOException e) {
						e.printStackTrace();
						return null;
					} finally {
						urlConnection.disconnect();
					}
				} catch (Exception e) {
					// Connection and unexpected errors keep the file gathered so far
				}
			}else{
				Preferences preferences = new Preferences(mm);
				String[] credentials = preferences.getPrivateUserInfo();
				int loggedIn = login(credentials[0], credentials[1], mm);
				if(loggedIn ==0) {
					outputFile = downloadFile(mm, partialLink, nameValuePairs, filename);
				}
			}
		}

		return outputFile;
	}


	/**
	 * Downloads an image using the session cookie.
	 *
	 * @param mm this applications context
	 * @param partialLink The URL to request
	 * @param nameValuePairs The name/value pairs that are being sent as parameters to URL
	 * @return A byte array of the image if successful.
	 */
	public static byte[] downloadImage(Context mm, String partialLink, List<NameValuePair> nameValuePairs) {
		// Stays null unless a 200 body was read, or a re-login followed by a repeated call
		// returned bytes.
		byte[] response = null;
		if (ConnectionDetector.isConnectingToInternet(mm)){
			//Reuse the session cookies if we have any
			if (cookieManager != null && cookieManager.getCookieStore().getCookies().size() > 0) {
				try {
					URL url;
					try {
						String paramString = nameValuePairs!=null?URLEncodedUtils.format(nameValuePairs, "utf-8"):"";
						url = new URL(partialLink + paramString);
						EcoLog.d(TAG, "JSON URL:" + url.toString());
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					}

					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
					urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
					urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setUseCaches(false);
					urlConnection.connect();

					//Deal with the user authentication at the very first call:
					try {
						int status = urlConnection.getResponseCode();
						switch (status) {
							case HttpURLConnection.HTTP_OK:        //Success
								// getContentLength returns -1 when the length is unknown, for
								// example with a chunked body; then the bytes are gathered in a
								// growing buffer. Otherwise an array of exactly that size is
								// filled.
								int len = urlConnection.getContentLength();
								InputStream is = urlConnection.getInputStream();
								if (len < 0) {
									ByteArrayOutputStream bos = new ByteArrayOutputStream();
									byte[] buf = new byte[32768];
									int n;
									while ((n = is.read(buf)) > 0) {
										bos.write(buf, 0, n);
									}
									response = bos.toByteArray();
								} else {
									response = new byte[len];
									int pos = 0;
									while (pos < len) {
										// A single read may return fewer bytes than asked for, so
										// the loop advances pos by each count until len bytes are
										// in place.
										pos += is.read(response, pos, len - pos);
									}
								}
								is.close();
								break;
							case HttpURLConnection.HTTP_MOVED_TEMP: //redirect: log in again and retry
								Preferences preferences = new Preferences(mm);
								String[] credentials = preferences.getPrivateUserInfo();
								int loggedIn = login(credentials[0], credentials[1], mm);
								if (loggedIn == 0) {
									// Recursion after a fresh login; its result, null or bytes, is
									// returned as is.
									response = downloadImage(mm, partialLink, nameValuePairs);
								}
								break;
							default:
								break;
						}

					} catch (IOException e) {
						e.printStackTrace();
						return null;
					} finally {
						urlConnection.disconnect();
					}
				} catch (Exception e) {
					// Connection and unexpected errors keep the bytes gathered so far
				}
			}else {
				Preferences preferences = new Preferences(mm);
				String[] credentials = preferences.getPrivateUserInfo();
				int loggedIn = login(credentials[0], credentials[1], mm);
				if (loggedIn == 0) {
					response = downloadImage(mm, partialLink, nameValuePairs);
				}
			}
		}
		return response;
	}

	
	//-----------------------------------------------------------------------------
	
	public static String getData(Context mm, String partialLink, List<NameValuePair> nameValuePairs) {
		URL url;
		InputStream inputStream = null;
		String result = "";
		if (ConnectionDetector.isConnectingToInternet(mm)){
	        if(cookieManager != null && cookieManager.getCookieStore().getCookies().size() > 0){
				try {
					// Parameters are appended to the link exactly as in download, so the caller's
					// link supplies the "?".
					String paramString = nameValuePairs!=null?URLEncodedUtils.format(nameValuePairs, "utf-8"):"";
					url = new URL(partialLink + paramString);
					EcoLog.d(TAG, "JSON URL:" + url.toString());
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return "exception";
				}
				HttpURLConnection urlConnection;
				try {
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestProperty("Cookie", TextUtils.join(";",  cookieManager.getCookieStore().getCookies()));
					urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
					urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
		            urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setUseCaches(false);
					 urlConnection.setRequestProperty("Content-Type", "application/json");

					urlConnection.connect();
				} catch (IOException e) {
					e.printStackTrace();
					return "exception";
				}

				//Deal with the user authentication at the very first call:
				try {
					int status = urlConnection.getResponseCode();
				
					switch (status) {
						// 200 is the same value as HttpURLConnection.HTTP_OK used by the other
						// methods.
						case 200:
							inputStream = urlConnection.getInputStream();
							BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
							StringBuilder sb = new StringBuilder();
							String line;
							while((line = bf.readLine()) != null)
								sb.append(line);
							result = sb.toString();
							break;
						case HttpURLConnection.HTTP_MOVED_TEMP: //redirect: log in again and retry
							Preferences preferences = new Preferences(mm);
							String[] credentials = preferences.getPrivateUserInfo();
							int loggedIn = login(credentials[0], credentials[1], mm);
							if(loggedIn ==0) {
								result = getData(mm, partialLink, nameValuePairs);
							}
							break;
						default:
							result = "";
							break;
					}

				} catch (IOException e) {
					e.printStackTrace();
					return "exception";
				} finally {
					urlConnection.disconnect();
				}
			}else{
				// Without cookies, log in and run the same request again once the store holds a
				// session.
				Preferences preferences = new Preferences(mm);
				String[] credentials = preferences.getPrivateUserInfo();
				int loggedIn = login(credentials[0], credentials[1], mm);
				if(loggedIn ==0) {
					result = getData(mm, partialLink, nameValuePairs);
				}
			}
		}
		return result;
	}
	
	
//	-----------------------------------------------------------------------------------------------
	
//	Receive authentication cookies from serverweb
	public static int login(String username, String password, Context mm){
			// Saved in the static field and used for the recursive logins below.
			mContext = mm;
			URL url;
			InputStream inputStream = null;
			String result = "";
			// 3 is returned for every local failure: offline, malformed URL, I/O error, a non-200
			// answer after the retries, or a body that is not a number.
			int loggedIn = 3;
			if (ConnectionDetector.isConnectingToInternet(mContext)){
				MyApplication app = (MyApplication) mContext.getApplicationContext();

				try {
					// Built from app.link, the server base address held on MyApplication, which
					// this method itself may change before retrying.
					url = new URL(app.link + "/mobile/NativeLogin?");
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return 3;
				}

				HttpURLConnection urlConnection = null;
				try {
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
					urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
					urlConnection.setRequestMethod("POST");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					// The credentials are sent as a form body, encoded the same way as in POST,
					// e.g. "username=u&password=p".
					Uri.Builder builder = new Uri.Builder()
					        .appendQueryParameter("username", username)
					        .appendQueryParameter("password", password);
					String query = builder.build().getEncodedQuery();

					OutputStream os = urlConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
					        new OutputStreamWriter(os, "UTF-8"));
					writer.write(query);
					writer.flush();
					writer.close();
					os.close();

					urlConnection.connect();
				} catch (IOException e) {
					e.printStackTrace();
					return 3;
				}

				try {
					int status = urlConnection.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
						List<String> cookiesHeader = headerFields.get(COOKIES_HEADER);

						if(cookiesHeader != null) {
							
						    // HttpCookie.parse returns a list; only its first cookie is kept.
						    // Adding it with a null URI ties it to no host, and getCookies returns
						    // it for every request.
						    for (String cookie : cookiesHeader) {
						    	HttpCookie realCookie = HttpCookie.parse(cookie).get(0);  
						    	cookieManager.getCookieStore().add(null, realCookie);
						    }
						}
						inputStream = urlConnection.getInputStream();
						BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
						StringBuilder sb = new StringBuilder();
						String line;
						while((line = bf.readLine()) != null)
							sb.append(line);
						// The body is expected to be a bare integer code, parsed below.
						result = sb.toString();
					} else {
//						After several attempts give up; otherwise switch to the default server and retry
						if(loginRetries > 2){
							loginRetries = 0;
							return 3;
						}
						// Each retry resets the base address and sets selectedservernumb to 0
						// before calling login again.
						app.link = "http://primary.fleet.example";
						app.selectedservernumb = 0; 
						loginRetries++;
						return login(username, password, mContext);
					}
					
				} catch (IOException e) {
					e.printStackTrace();
					return 3;
				} finally {
					urlConnection.disconnect();
				}

				try {
			    	// Codes: 0 stores the current base with setServerSource; 1 switches to the
			    	// other fixed base, unless already on it, and returns that login's result;
			    	// anything else calls app.setServer. For example, "1" on the first base leads
			    	// to one more attempt on the second, and "1" there goes to setServer and
			    	// returns 1.
			    	loggedIn = Integer.parseInt(result);
//			    	1 means the other server should be tried
			    	if(loggedIn == 1 && !app.link.equals("https://secondary.fleet.example")){
			    		app.link = "https://secondary.fleet.example";
			    		loggedIn = login(username, password, mContext);
			    	}else if(loggedIn == 0){
			    		Preferences preferences = new Preferences(mContext);
			    		preferences.setServerSource(app.link);
			    	}else{
				    	app.setServer();
			    	}
			    } catch (NumberFormatException e) {
			    	// A body that is not a number, such as an HTML page, counts as a failed login.
			    	return 3;
			    }
			}
			return loggedIn;
		
	}

//	Ends the server session at /Account/LogOff and forgets the session cookies
	public static void logOut(Context mm) {
		// A request is sent only when online and a session exists; the store is emptied below in
		// every case, even offline or after an I/O error.
		if (ConnectionDetector.isConnectingToInternet(mm) && cookieManager.getCookieStore().getCookies().size() > 0) {
			MyApplication app = (MyApplication) mm.getApplicationContext();
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(app.link + "/Account/LogOff");
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestProperty("Cookie", TextUtils.join(";",  cookieManager.getCookieStore().getCookies()));
				urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
				urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
				urlConnection.setRequestMethod("GET");
				// Reading the status forces the request to be sent; the code itself is not used.
				urlConnection.getResponseCode();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
		}
		cookieManager.getCookieStore().removeAll();
	}

//	true when the address answers 200
	public static boolean checkUrl(String link) {
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(link);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
			urlConnection.setRequestMethod("GET");
			// Any other status gives false; an unreachable host or a timeout after 60 seconds
			// throws IOException, and the method returns false.
			return urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}
		
}
