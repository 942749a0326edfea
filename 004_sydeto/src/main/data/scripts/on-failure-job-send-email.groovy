// Sent when a scheduled tool run fails or is cancelled: one plain e-mail to each address of the
// schedule, with the error, through EmailSender and the mail.* settings.
import com.sydeto.email.EmailSender

def project = ctx.currentProject?.name
def sender = injector.getInstance(EmailSender.class)
emails.each { to ->
    sender.createMessage(to, "Scheduled tool run ${executionId} failed",
            "The scheduled tool run ${executionId} in project ${project} failed: ${exception.cause ?: exception}", false)
    sender.sendMessage()
}
