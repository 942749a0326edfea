/*
 * Builds and sends one email at a time through JavaMail, configured from the injected property
 * map. A caller first runs createMessage or createHtmlMessage, which builds the MimeMessage and,
 * when multipart is asked for, a Multipart holding the body. The caller may then add attachments
 * or recipients, and finally calls sendMessage, which puts the Multipart on the message and
 * delivers it over the configured transport. The message and multipart fields are shared across
 * these calls, so each create call replaces what the previous one built, and an instance holds
 * only one message in progress.
 */
package com.sydeto.email;

import com.sydeto.cfg.IPropertySupplier;
import com.sydeto.service.core.exception.ApiException;
import com.google.inject.Inject;

import io.dbmaster.api.services.PublicService;

import java.io.File;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailSender implements PublicService {
    
    protected final Logger logger = LoggerFactory.getLogger(EmailSender.class);

    final Session session;
    Properties props = new Properties();
    MimeMessage message;
    /**
     * Null when the current message is single-part; both addAttachment methods add to it, so they
     * need a prior create call with multipart set to true.
     */
    Multipart multipart;

    // register javamail content handlers with the default command map
    static {
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        // Each entry maps a MIME type to the JavaMail handler class that writes content of that
        // type; setText, setContent with text/html and the multipart body rely on these when the
        // message is written.
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
    }

    @Inject
    public EmailSender(IPropertySupplier supplier){
        // Every supplier entry becomes a session property, and the same props are read again later
        // for the sender, protocol, host and credentials.
        props.putAll(supplier.asMap());
        session = Session.getDefaultInstance(props, null);
    }
    
    public void createMessage(String to, String subject, String body, boolean multipart) {
        try {
            
            // The sender key is built from the protocol: with no mail.transport.protocol set, the
            // protocol is smtps and the key read is mail.smtps.sender.
            String protocol = props.getProperty("mail.transport.protocol", "smtps");
            String sender = props.getProperty("mail."+protocol+".sender");
            if (sender == null){
                throw new ApiException("Define parameter '"+"mail."+protocol+".sender"+"' in configuration file");
            }
            logger.info("Protocol={} sender={}", protocol, sender);
            message = new MimeMessage(session);
            message.setFrom(new InternetAddress(sender));
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
            message.setSubject(subject);
            // With multipart, the body becomes the first part of a new MimeMultipart that is only
            // set on the message in sendMessage. Otherwise the text is set directly and multipart
            // is cleared, so an earlier message's parts are not sent.
            if (multipart){
              //create message part
              BodyPart messageBodyPart = new MimeBodyPart();
  
              //fill message
              messageBodyPart.setText(body);
  
              this.multipart = new MimeMultipart();
              this.multipart.addBodyPart(messageBodyPart);
            } else {
              this.multipart = null;
              message.setText(body);
            }
            
        } catch (ApiException e) {
            // The configuration error raised above is rethrown as it is, rather than being wrapped
            // by the generic handler below.
            throw e;
        } catch (Exception e) {
            logger.error("Cannot create message to {} with subject {} ",to, subject);
            logger.error("Error during sending email", e);
            throw new ApiException(e);
        }
    }

    /**
     * HTML version of createMessage
     */
    public void createHtmlMessage(String to, String subject, String body, boolean multipart) {
        try {

            String protocol = props.getProperty("mail.transport.protocol", "smtps");
            String sender = props.getProperty("mail." + protocol + ".sender");
            if (sender == null) {
                // There is no separate ApiException catch in this method, so this missing-sender
                // error is wrapped into a new ApiException by the catch below.
                throw new ApiException("Define parameter '" + "mail." + protocol
                        + ".sender" + "' in configuration file");
            }
            logger.info("Protocol={} sender={}", protocol, sender);
            message = new MimeMessage(session);
            message.setFrom(new InternetAddress(sender));
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
            message.setSubject(subject);
            if (multipart) {
                // create message part
                BodyPart messageBodyPart = new MimeBodyPart();

                // fill message
                messageBodyPart.setContent(body, "text/html; charset=utf-8");

                this.multipart = new MimeMultipart();
                this.multipart.addBodyPart(messageBodyPart);
            } else {
                // Both branches send HTML with a UTF-8 charset.
                this.multipart = null;
                message.setContent(body, "text/html; charset=utf-8");
            }

        } catch (Exception e) {
            logger.error("Cannot create message to {} with subject {} ", to, subject);
            logger.error("Error during sending email", e);
            throw new ApiException(e);
        }
    }

    public void addAttachment(String fileName, File content) {
        try {
            MimeBodyPart att = new MimeBodyPart();
            
            // attachFile reads the given file as the part's content. The headers set next replace
            // its content type and give the part the caller's fileName, which may differ from the
            // file's own name.
            att.attachFile(content);
            att.setHeader("Content-Type", "application/octet-stream");
            att.setHeader("Content-Transfer-Encoding", "base64");
            att.setHeader("Content-Description", fileName);
            att.setFileName(fileName);
            multipart.addBodyPart(att);
            
        } catch (Exception e) {
            logger.error("Cannot add attachment {}",fileName,e);
            throw new ApiException(e);
        }
    }

    /**
     * Uses the same headers as the File version, but the content is the given string, and
     * MessagingException reaches the caller unwrapped instead of as ApiException.
     */
    public void addAttachment(String fileName, String fileContent) throws MessagingException {
        MimeBodyPart att = new MimeBodyPart();
        att.setText(fileContent);
        att.setHeader("Content-Type", "application/octet-stream");
        att.setHeader("Content-Transfer-Encoding", "base64");
        att.setHeader("Content-Description", fileName);
        att.setFileName(fileName);
        multipart.addBodyPart(att);
    }
    
    public void sendMessage(){
        try {
            // Attachments collected since the create call are put on the message only here, so
            // they can be added in any order before sending.
            if (multipart != null){
                message.setContent(multipart);
            }
            
            String protocol = props.getProperty("mail.transport.protocol", "smtps");
            String host = props.getProperty("mail.host");
            String userName = props.getProperty("mail.user");
            String password = props.getProperty("mail.password");
            
            Transport transport = session.getTransport(protocol);
            // A blank or missing mail.user means connecting with no arguments, which leaves host
            // and authentication to the session properties.
            if (userName!=null && userName.trim().length()>0){
                transport.connect(host, userName, password);
            } else {
                transport.connect();
            }
            try {
                // getAllRecipients covers the TO address from the create call plus any added with
                // addRecepient. The transport is closed even when sending fails.
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                transport.close();
            }
            
        } catch (Exception e) {
            logger.error("Cannot send email {}",e);
            throw new ApiException(e);
        }
    }

    /**
     * Needs a message from a prior create call; the address is parsed by InternetAddress, which
     * throws on a malformed value.
     */
    public void addRecepient(Message.RecipientType recepientType, String address) throws Exception {
        message.addRecipient(recepientType, new InternetAddress(address));
    }
}
