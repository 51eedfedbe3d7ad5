package cn.m4399.operate;

/**
 * Pages the SDK links to.
 */
public final class ServerApi {

    /**
     * The class only holds nested types and is never instantiated.
     */
    private ServerApi() {
    }

    /**
     * An agreement the player is shown before a login: its title and the page that holds it.
     */
    public static final class AgreementLink {
        /**
         * A CharSequence keeps any styling the title carries.
         */
        private final CharSequence title;
        private final String url;

        /**
         * @param title the title shown in the text, for example 《隐私政策》
         * @param url   the page of the agreement
         */
        public AgreementLink(CharSequence title, String url) {
            this.title = title;
            this.url = url;
        }

        /** The page of the agreement. */
        public String url() {
            return url;
        }

        /** The title shown in the text. */
        public CharSequence title() {
            return title;
        }
    }
}
