package cn.jpush.android.inapp;

import cn.jpush.android.storage.StringUtils;

public final class MessageKey{

        private static final String[] STRINGS;
        public String msgId;
        public String msgKey;
        final PushMessage2 owner;
        
        public MessageKey(PushMessage2 msg, PushMessage2 msg2) {
            super();
            owner = msg;
        
            msgId = msg2.msgId;
            msgKey = msg2.msgKey;
        }
        
        @Override
        public final boolean equals(Object obj) {
            if (obj instanceof MessageKey) {
                MessageKey key = (MessageKey)obj;
                if (StringUtils.isEmpty(msgId) || StringUtils.isEmpty(key.msgId))
                    return false;
                if (StringUtils.isEqual(msgId, key.msgId)) {
                    if (StringUtils.isEmpty(msgKey) && StringUtils.isEmpty(key.msgKey))
                        return true;
                    if (StringUtils.isEmpty(msgKey) || StringUtils.isEmpty(key.msgKey))
                        return false;
                    if (StringUtils.isEqual(msgKey, key.msgKey))
                        return true;
                }
            }
            return false;
        }
        
        @Override
        public final String toString() {
            return (new StringBuilder(STRINGS[0])).append(msgId).append(STRINGS[1]).append(msgKey).toString();
        }
       
        static {
            String[] encoded = { "", "" };
            String[] decoded = new String[2];
            for (int i = 0; i < encoded.length; i++) {
                decoded[i] = decode(encoded[i]);
            }
            STRINGS = decoded;
        }

        // XOR with a key cycling over five values
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 117;
                    break;
                }
                chars[index] = (char) (key ^ chars[index]);
                index++;
            } while (index < chars.length);
            return new String(chars).intern();
        }
}
