package unnamed;

/**
 * LoginScreen opens this when no account is saved: dialogMode 2 from the account-login entry,
 * 0 after "setted". Its menu sends "connect0" (enter an account and password, the input
 * LoginScreen opens itself when one is saved) or "connect1" / "connect?" (back to the main
 * menu). While the dialog is open LoginScreen hands every message to parseDialogState first.
 */
public final class ConnectDialog {
    public static int dialogMode;
    public static boolean dialogOpen;

    public ConnectDialog() {
        dialogOpen = true;
        // The middle phrase is left out when dialogMode is 2 and added otherwise. The (x:ESC
        // connect) part makes a choice come back as "connect" plus its number.
        Game.messages.addElement("<menu(s)(nonum)(x:\u001bconnect)>"
                + (dialogMode == 2 ? "" : "\u8bbe\u7f6e\u5b8c\u6210\uff0c")
                + "\u60a8\u8fd8\u6ca1\u6709\u4fdd\u5b58\u7684\u8d26\u53f7|[0]\u8f93\u5165\u8d26\u53f7|[1]\u8fd4\u56de");
    }

    /** 1 when the message was the dialog's answer (the dialog then closes), else 0. */
    public static int parseDialogState(String message) {
        // Any other message leaves the dialog open and goes on to the other handlers.
        if (!message.startsWith("connect")) {
            return 0;
        }
        // Every "connect…" answer closes the dialog. Any answer other than "connect0" acts like
        // going back.
        dialogOpen = false;
        if (message.startsWith("connect0")) {
            Game.messages.addElement("<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u8d26\u53f7");
        } else {
            Game.messages.addElement("back");
        }
        return 1;
    }
}
