/*
 * Turns a detected HTML login form into an HTTP request carrying a user's credentials. getInstance
 * feeds an HTML reader through a login detector and returns the login it finds, and the form's
 * inputs are exposed read-only. createRequest fills each password-type input with the password and
 * each text-type input with the user name. GET forms send the fields as the query of the action
 * path; any other method becomes a POST whose body is URL-encoded or multipart, chosen by the
 * form's encoding type.
 */
package com.torberel.wcm.protocol.webdav.html;

import com.torberel.wcm.protocol.webdav.QPCodec;
import com.torberel.wcm.repository.IOErrorException;
import com.torberel.wcm.repository.InvalidArgumentException;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.html.HTMLException;
import com.torberel.wcm.util.html.HTMLFilterImpl;
import com.torberel.wcm.util.html.IHTMLReader;
import com.torberel.wcm.util.http.ContentType;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.UserInfo;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.IUriReference;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.UriQuery;
import com.torberel.wcm.util.uri.UriReference;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

public final class HTMLLogin
	implements IHTMLLogin
{
	private static final String CRLF = "\r\n";
	
	private final HTMLForm form;

	public static IHTMLLogin getInstance(
		IHTMLReader reader, IHierarchicalUri base, String formID)
		throws HTMLFormNotFoundException, HTMLException, IOException
	{
		// The detector works as a filter over the reader: its parent is set before parse runs, and
		// the login is available only after parsing.
		HTMLLoginDetector detector = HTMLLoginDetector.getInstance(base, formID);
		((HTMLFilterImpl) detector).setParent(reader);
		((HTMLFilterImpl) detector).parse();
		return detector.getLogin();
	}
	
	static IHTMLLogin getInstance(HTMLForm form)
	{
		return new HTMLLogin(form);
	}
	
	private HTMLLogin(HTMLForm form)
	{
		this.form = form;
	}
	
	public IHierarchicalUri getAction()
	{
		return form.action;
	}
	
	public String getEncType()
	{
		return form.encType;
	}
	
	public String getID()
	{
		return form.id;
	}
	
	public List getInputs()
	{
		return Collections.unmodifiableList(form.inputs);
	}
	
	public String getMethod()
	{
		return form.method;
	}
	
	public HttpRequest createRequest(UserInfo ui)
		throws ResourceException
	{
		HttpRequest request = new HttpRequest();
		
		// Any method other than GET, in any case and including null, is sent as POST.
		if ("GET".equalsIgnoreCase(form.method))
		{
			request.setMethod("GET");
			UriQuery uq = createQuery(ui.getUser(), ui.getPassword());
			// Only the action's path is used, with the encoded fields as its query.
			IUriReference ref = new UriReference(
				form.action.getPath(), uq.toExternalForm(), null);
			request.setURI(ref);
		}
		else
		{
			request.setMethod("POST");
			request.setURI(new UriReference(form.action.getPath(), null, null));
			/*
			 * analyze encoding
			 */
			ContentType ct = ContentType.valueOf(form.encType);
			// A content type without a charset gets UTF-8.
			if (ct.getEncoding() == null)
			{
				ct = ContentType.valueOf(ct.getMimeType(), "UTF-8");
			}
			if ("application/x-www-form-urlencoded".equalsIgnoreCase(ct.getMimeType()))
			{	
				UriQuery uq = createQuery(ui.getUser(), ui.getPassword());
				String body = uq.toExternalForm();
				request.setBody(body);
			}
			else if ("multipart/form-data".equalsIgnoreCase(ct.getMimeType()))
			{
				String boundary = calcBoundary(ui.getUser(), ui.getPassword());
				// Null means every one of the five fixed candidates occurs in the credentials or
				// an input value.
				if (boundary == null)
				{
					throw new InvalidArgumentException("unable to calculate boundary string");
				}
				// The boundary goes into the content type so the receiver can split the parts; the
				// request's content type is set from ct only after the body is built.
				ct = ContentType.valueOf(ct.getMimeType() + "; boundary=" + boundary, ct.getEncoding());
				StringBuffer sb = new StringBuffer();
				for (int i = 0, n = form.inputs.size(); i < n; i++)
				{
					HTMLInput input = (HTMLInput) form.inputs.get(i);
					String value = input.getValue();
					if ("password".equalsIgnoreCase(input.getType()))
					{
						value = ui.getPassword();
					}
					else if ("text".equalsIgnoreCase(input.getType()))
					{
						value = ui.getUser();
					}
					// Inputs with a null value are left out, except hidden ones, which are sent as
					// an empty part.
					if (value != null)
					{
						sb.append("--").append(boundary).append(CRLF);
						sb.append("Content-Disposition: form-data; name=\"");
						sb.append(input.getName()).append('"').append(CRLF);
						// A value such as a password containing 'é' is sent as UTF-8
						// quoted-printable with its own Content-Type and Content-Transfer-Encoding
						// headers, while plain ASCII follows the blank line as-is.
						if (isAscii(value))
						{
							sb.append(CRLF);
							sb.append(value).append(CRLF);
						}
						else
						{
							try
							{
								sb.append("Content-Type: text/plain; charset=UTF-8").append(CRLF);
								sb.append("Content-Transfer-Encoding: quoted-printable").append(CRLF);
								sb.append(CRLF);
								sb.append(QPCodec.Encode(value, "UTF-8")).append(CRLF);
							}
							catch (UnsupportedEncodingException ex)
							{
								throw new IOErrorException(ex.getMessage(), ex, (RID) null);
							}
						}
					}
					else if ("hidden".equalsIgnoreCase(input.getType()))
					{
						sb.append("--").append(boundary).append(CRLF);
						sb.append("Content-Disposition: form-data; name=\"");
						sb.append(input.getName()).append('"').append(CRLF);
						sb.append(CRLF).append(CRLF);
					}
				}
				// The closing delimiter is the boundary with a trailing '--'.
				sb.append("--").append(boundary).append("--").append(CRLF);
				request.setBody(sb.toString());
			}
			else
			{
				throw new InvalidArgumentException(
					"unknown html form encoding: " + ct.getMimeType());
			}
			request.setContentType(ct.getContentType());
		}
		return request;
	}

	/**
	 * Applies the same substitution and omission rules as the multipart branch, so both encodings
	 * send the same fields; hidden inputs without a value get an empty value.
	 */
	private UriQuery createQuery(String username, String password)
	{
		UriQuery uq = new UriQuery();
		for (int i = 0, n = form.inputs.size(); i < n; i++)
		{
			HTMLInput input = (HTMLInput) form.inputs.get(i);
			String value = input.getValue();
			if ("password".equalsIgnoreCase(input.getType()))
			{
				value = password;
			}
			else if ("text".equalsIgnoreCase(input.getType()))
			{
				value = username;
			}
			if (value != null)
			{
				uq.set(input.getName(), value);
			}
			else if ("hidden".equalsIgnoreCase(input.getType()))
			{
				uq.set(input.getName(), "");
			}
		}
		return uq;
	}

	private static final String [] Boundaries =
	{
		"AaB03x",
		"WHat_Ever_19991221",
		"Bxjsuw8",
		"djsIS98d",
		"KDHS8wehd"
	};
	
	/**
	 * Picks a multipart boundary that occurs neither in the credentials nor in any input value.
	 * @param username
	 * @param password
	 * @return the boundary, or null if every candidate occurs somewhere
	 */
	private String calcBoundary(String username, String password)
	{
		// Candidates are tried in order, and the first one found in neither the user name, the
		// password nor any input value wins; username and password must be non-null here.
		nextBoundary:
		for (int i = 0; i < Boundaries.length; i++)
		{
			String boundary = Boundaries[i];
			if (username.indexOf(boundary) < 0 && password.indexOf(boundary) < 0)
			{
				for (int j = 0, m = form.inputs.size(); j < m; j++)
				{
					HTMLInput input = (HTMLInput) form.inputs.get(j);
					String value = input.getValue();
					if (value != null)
					{
						if (value.indexOf(boundary) >= 0) continue nextBoundary;
					}
				}
				return boundary;
			}
		}
		return null;
	}

	private boolean isAscii(String s)
	{
		for (int i = 0, n = s.length(); i < n; ++i)
		{
			char c = s.charAt(i);
			// A NUL character also counts as non-ASCII, so it forces quoted-printable encoding.
			if (c <= 0 || c > 127) return false;
		}
		return true;
	}
}
