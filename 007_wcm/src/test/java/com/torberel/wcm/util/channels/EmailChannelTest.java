/*
 * Tests the e-mail channel against a minimal SMTP server that each test starts on a loopback port.
 * startSmtp binds a server socket, publishes its port in the system property mail.smtp.port, and
 * runs an accept loop on a background thread that passes every connection to serve. serve stores
 * the RCPT TO lines and the DATA body of each message as one string in the shared mails list,
 * which the tests then inspect. stopSmtp closes the socket, which ends the accept loop, waits for
 * the thread and clears the property so that no later test sees a dead port.
 */
package com.torberel.wcm.util.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.channels.wcm.EmailChannel;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The configured e-mail channel sends through javax.mail to an SMTP server on 127.0.0.1; the test
 * runs a small one that takes every message.
 */
public class EmailChannelTest {

  private ServerSocket server;
  /**
   * Written by the server thread and read by the test thread, hence synchronized; each entry is
   * one message, its RCPT TO lines first and then its data lines.
   */
  private final List mails = Collections.synchronizedList(new ArrayList());
  private Thread thread;

  @Before
  public void startSmtp() throws Exception {
    server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    // The tests rely on the channel taking the SMTP port from this system property, so it must be
    // set before anything is sent.
    System.setProperty("mail.smtp.port", String.valueOf(server.getLocalPort()));
    thread = new Thread() {
      public void run() {
        try {
          while (true) {
            // Connections are served one at a time on this thread; once stopSmtp closes the
            // socket, accept throws and the empty catch lets the thread end.
            serve(server.accept());
          }
        } catch (Exception closed) {
        }
      }
    };
    thread.start();
  }

  @After
  public void stopSmtp() throws Exception {
    server.close();
    // The bounded join keeps teardown from hanging if the thread does not stop.
    thread.join(5000);
    System.clearProperty("mail.smtp.port");
  }

  /**
   * Speaks just enough SMTP for a client: DATA and QUIT get their own replies, and any other
   * command (EHLO, MAIL FROM, RCPT TO and the rest) gets 250.
   */
  private void serve(Socket s) throws Exception {
    // ISO-8859-1 maps every byte to one char, so no input line can fail to decode.
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
    OutputStream out = s.getOutputStream();
    reply(out, "220 127.0.0.1 SMTP");
    StringBuffer mail = new StringBuffer();
    String line;
    while ((line = in.readLine()) != null) {
      // The upper-cased copy is used only for matching; the line as sent is what gets recorded.
      String cmd = line.toUpperCase();
      if (cmd.startsWith("DATA")) {
        reply(out, "354 go on");
        // Collects data lines up to the lone "." that ends an SMTP message.
        while (!(line = in.readLine()).equals(".")) {
          mail.append(line).append('\n');
        }
        mails.add(mail.toString());
        // Resetting the buffer keeps one message's recipients out of the next message on the same
        // connection.
        mail.setLength(0);
        reply(out, "250 queued");
      } else if (cmd.startsWith("QUIT")) {
        reply(out, "221 bye");
        break;
      } else {
        if (cmd.startsWith("RCPT TO:")) {
          // Records envelope lines such as RCPT TO:<jdoe@localhost> so that tests can check the
          // actual recipient.
          mail.append(line).append('\n');
        }
        reply(out, "250 ok");
      }
    }
    s.close();
  }

  private static void reply(OutputStream out, String text) throws Exception {
    // SMTP lines end in CRLF.
    out.write((text + "\r\n").getBytes("ISO-8859-1"));
    out.flush();
  }

  @Test
  public void emailChannelSendsToUsersOfAGroup() throws Exception {
    IChannel channel = ChannelFactory.getInstance().getFirstChannelForType(ChannelFactory.EMAIL);
    assertEquals("E-mail", channel.getDescription());

    IRecipient authors = RecipientFactory.getInstance().getRecipient(WPUMFactory.getGroupFactory().getGroup("authors"));
    assertTrue(authors.isGroup());
    IRecipientList users = authors.getGroupMembers();
    assertEquals(1, users.size());
    IRecipient jdoe = users.get(0);
    assertTrue(authors.contains(jdoe));
    assertEquals("jdoe@localhost", channel.getRecipientAddress(jdoe));

    jdoe.sendTo(channel, null, "admin@localhost", "Subject line", "Hello John");
    // The server stores a message before it answers 250, so by the time the send has that reply
    // the list already holds the message.
    assertEquals(1, mails.size());
    String mail = (String) mails.get(0);
    assertTrue(mail, mail.contains("RCPT TO:<jdoe@localhost>"));
    assertTrue(mail, mail.contains("Subject: Subject line"));
    assertTrue(mail, mail.contains("Hello John"));
  }

  @Test
  public void aBadAddressInTheListSendsToNobody() throws Exception {
    IChannel channel = ChannelFactory.getInstance().getFirstChannelForType(ChannelFactory.EMAIL);
    MimeMessage message = channel.getEmptyMessage();
    message.setSubject("Subject line");
    message.setText("Hello");
    try {
      // The second address is malformed; the whole send must fail with WcmException.
      channel.sendTo(new String[] {"jdoe@localhost", "jdoe@@localhost"}, "admin@localhost", message);
      fail("jdoe@@localhost is no address");
    } catch (WcmException expected) {
    }
    // No partial delivery: even the valid address got nothing.
    assertEquals(0, mails.size());
  }

  @Test
  public void sendPartialStaysWithItsChannel() throws Exception {
    Properties props = new Properties();
    props.setProperty("server", "127.0.0.1");
    props.setProperty("sendpartial", "true");
    // Builds the channel straight from properties instead of taking the configured one, with
    // sendpartial switched on.
    new EmailChannel("partial", props).sendTo("jdoe@localhost", "admin@localhost", "Subject line", "Hello", "text/plain");
    assertEquals(1, mails.size());
    // The option must stay in this channel's own settings and not show up as a system-wide
    // property.
    assertNull(System.getProperty("mail.smtp.sendpartial"));
  }
}
