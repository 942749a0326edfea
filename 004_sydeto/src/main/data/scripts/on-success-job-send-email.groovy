// Sent when a scheduled tool run succeeds: one plain e-mail to each address of the schedule, through
// EmailSender and the mail.* settings.
import com.sydeto.email.EmailSender

def project = ctx.currentProject?.name
def sender = injector.getInstance(EmailSender.class)
emails.each { to ->
    sender.createMessage(to, "Scheduled tool run ${executionId} succeeded",
            "The scheduled tool run ${executionId} in project ${project} finished successfully.", false)
    sender.sendMessage()
}
