/*
 * Runs a small SMTP sink on a free loopback port in a daemon thread and points a fresh
 * controller's mail settings at it. The sink stores one string per mail, made of the RCPT lines
 * seen before DATA followed by the message lines. The test reads these strings after sendEmail
 * returns. startSink must run before each test so that every MailSender configures against a live
 * port, and stopSink closes the socket, which ends the sink's loop.
 */
package de.prinonor.powerfolder.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.prinonor.powerfolder.Controller;

/**
 * Sends mails through the SMTP server of the settings, here a small sink on 127.0.0.1 that keeps
 * the recipients and the text of each mail.
 */
class MailSenderTest {

    private ServerSocket smtp;
    /**
     * The sink thread writes to this list while the test thread reads it, so the list has to be
     * thread-safe.
     */
    private final List<String> mails = new CopyOnWriteArrayList<>();
    private Controller controller;

    @BeforeEach
    void startSink() throws Exception {
        // Port 0 lets the system pick a free port; the backlog is 5, and only the loopback address
        // is bound.
        smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread sink = new Thread(() -> {
            // Once stopSink closes the socket, accept throws, the exception is swallowed, and the
            // isClosed check ends the loop.
            while (!smtp.isClosed()) {
                try (Socket s = smtp.accept()) {
                    serve(s);
                } catch (Exception e) {
                    // closed
                }
            }
        });
        // A daemon thread cannot keep the JVM running if the loop is still blocked in accept.
        sink.setDaemon(true);
        sink.start();
        controller = Controller.createController();
        // Host and port go into a single "host:port" value.
        controller.getConfig().setProperty("mail.smtp.host", "127.0.0.1:" + smtp.getLocalPort());
        controller.getConfig().setProperty("mail.defaultfrom.email", "noreply@example.com");
        controller.getConfig().setProperty("mail.admin.email", "admin@example.com");
    }

    @AfterEach
    void stopSink() throws Exception {
        smtp.close();
    }

    private void serve(Socket s) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),
            StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        // The greeting is sent first, because an SMTP client waits for the 220 before its first
        // command.
        out.print("220 sink\r\n");
        out.flush();
        StringBuilder mail = new StringBuilder();
        for (String line; (line = in.readLine()) != null;) {
            // Only RCPT lines are kept from the envelope, so a stored mail shows its recipients
            // but not the sender command.
            if (line.startsWith("RCPT")) {
                mail.append(line).append('\n');
            }
            if (line.equals("DATA")) {
                out.print("354 go\r\n");
                out.flush();
                for (String data; !(data = in.readLine()).equals(".");) {
                    mail.append(data).append('\n');
                }
                // Clearing the builder lets a second mail on the same connection start with empty
                // recipients.
                mails.add(mail.toString());
                mail.setLength(0);
            } else if (line.equals("QUIT")) {
                out.print("221 bye\r\n");
                out.flush();
                return;
            }
            // After the message data, the reply is "250 queued"; every other command, including
            // HELO/EHLO and MAIL, gets "250 ok".
            if (!line.equals("DATA")) {
                out.print("250 ok\r\n");
            } else {
                out.print("250 queued\r\n");
            }
            out.flush();
        }
    }

    @Test
    void mailGoesToItsRecipientAndACopyToTheAdmin() {
        controller.getConfig().setProperty("mail.admin.cc", "true");
        MailSender sender = MailSender.getInstance(controller);
        sender.configure();

        assertTrue(sender.sendEmail("ann@example.org", "Set a new password", "Open the link"));

        // With mail.admin.cc set to "true", two mails arrive: the first goes to the recipient
        // without the admin address, and the copy goes to the admin with the recipient appended to
        // the subject.
        assertEquals(2, mails.size(), mails.toString());
        assertTrue(mails.get(0).contains("RCPT TO:<ann@example.org>"), mails.get(0));
        assertTrue(mails.get(0).contains("Subject: Set a new password"), mails.get(0));
        assertTrue(mails.get(0).contains("Open the link"), mails.get(0));
        assertFalse(mails.get(0).contains("admin@example.com"), mails.get(0));
        assertTrue(mails.get(1).contains("RCPT TO:<admin@example.com>"), mails.get(1));
        assertTrue(mails.get(1).contains("Subject: Set a new password | to: ann@example.org"),
            mails.get(1));
    }

    @Test
    void withoutSmtpHostNothingIsSent() {
        // An empty SMTP host makes sendEmail return false and leaves the sink without any mail.
        controller.getConfig().setProperty("mail.smtp.host", "");
        MailSender sender = MailSender.getInstance(controller);
        sender.configure();

        assertFalse(sender.sendEmail("ann@example.org", "Subject", "Text"));
        assertTrue(mails.isEmpty(), mails.toString());
    }
}
