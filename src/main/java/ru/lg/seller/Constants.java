/*
 * Groups the app's constants in nested classes: the shared-preferences file name, server
 * endpoints, and request and profile parameter keys. Every entry is a compile-time constant, so
 * code reads it as Constants.Url.Other.CONTACTS without creating any of the inner classes.
 */
package ru.lg.seller;

public class Constants {

    /**
     * Preference file name passed to getSharedPreferences; ContactActivity keeps its contacts
     * cache address and flag in this file.
     */
    public final static String SHARED_PREFERENCES = "lg";

    public class Url {
        public final static String APIv1 = "http://retail-training.example/api/v1/";

        /**
         * Holds a path only, with no scheme or host, so News.LIST becomes the relative string
         * /api/v1/news/list.json and a base address must be prepended before use. It is private,
         * so only classes nested here can build on it.
         */
        private final static String V1 = "/api/v1/";

        public class Other {
            public final static String MODELS = "http://retail-training.example/phones/export.js";
            public final static String NEWS = "http://retail-training.example/phones/news.js";
            /**
             * ContactActivity.checkTask fetches this endpoint and expects a JSON object with an
             * archive field holding the ZIP address.
             */
            public final static String CONTACTS = "http://retail-training.example/phones/contact.js";
        }

        public class News {
            public final static String LIST = V1 + "news/list.json";
            public final static String ELEMENT = V1 + "news/element.json";
            public final static String SHOW = "http://retail-training.example/api/mobile/news.php";
        }

        public class User {
            public class Authorize {
                public final static String PASSWORD = V1 + "user/auth/pass.json";
                public final static String TOKEN = V1 + "user/auth/token.json";

                public class SocialNetwork {
                    public final static String VK = "http://retail-training.example/sn/auth/auth_vk.php";
                    public final static String OK = "http://retail-training.example/sn/auth/auth_ok.php";
                    public final static String FB = "http://retail-training.example/sn/auth/auth_fb.php";
                }
            }
        }

        public class Contest {
            public final static String ADD = "http://retail-training.example/private/imei/mobile/new_add.php";
        }
    }

    public class Attribute {
        public class User {
            public class Authorize {
                public final static String LOGIN = "login";
                public final static String PASS = "pass";
                public final static String AUTH_TYPE = "typeId";
                public final static String AUTH_STATE = "state";
                public final static String ACCESS_TOKEN = "access_token";
            }

            public class LoginType {
                public final static int PASSWORD = 2;
                public final static int SOCIAL_NETWORK = 5;
            }

            public class Profile {
                /**
                 * Same key string as Authorize.LOGIN, so both produce a field with the same name.
                 */
                public final static String LOGIN = "login";
                public final static String EMAIL = "email";
                public final static String NAME = "name";
                public final static String LAST_NAME = "lastName";
                public final static String SECOND_NAME = "secondName";
                public final static String PHOTO = "photo";
                public final static String ACCESS_RULES = "accept_rule";
                public final static String DEVICE_TOKEN = "device_token";

                public final static String ID = "id";
            }
        }
    }

}
