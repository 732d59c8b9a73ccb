// Stand-in for the Umeng social SDK's service kind (com.umeng.socialize.bean).
package com.umeng.socialize.bean;

public enum RequestType {
    SOCIAL
}
