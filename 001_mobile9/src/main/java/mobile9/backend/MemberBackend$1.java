package mobile9.backend;

import mobile9.dialog.LoginDialog;

public final class MemberBackend$1 implements LoginDialog.Listener {
    public final boolean preferGoogle;
    public final MemberBackend.Listener listener;

    public MemberBackend$1(boolean z, MemberBackend.Listener listener) {
        this.preferGoogle = z;
        this.listener = listener;
    }

    @Override
    public void onLoggedIn() {
    }

    /**
     * The chosen preference is saved only after a successful login. The listener is told about
     * every close, including a cancelled one.
     */
    @Override
    public void onClosed(boolean loggedIn, boolean cancelled) {
        if (loggedIn) {
            MemberBackend.setPreferGooglePlay(this.preferGoogle);
        }
        if (this.listener != null) {
            this.listener.onLoginResult(loggedIn, this.preferGoogle);
        }
    }
}
