/* Stand-in for Acp's AcpOptions: the permissions one request asks for. */
package com.mylhyl.acp;

public class AcpOptions {
    private final String[] mPermissions;

    private AcpOptions(String[] permissions) {
        mPermissions = permissions == null ? new String[0] : permissions.clone();
    }

    public String[] getPermissions() {
        return mPermissions.clone();
    }

    /**
     * Only the permissions can be set on this Builder, while the library's Builder also takes the
     * texts and buttons of its rationale and denied dialogs.
     */
    public static class Builder {
        private String[] mPermissions;

        public Builder setPermissions(String... permissions) {
            mPermissions = permissions;
            return this;
        }

        public AcpOptions build() {
            return new AcpOptions(mPermissions);
        }
    }
}
