// Stand-in for the Umeng social SDK's share record (com.umeng.socialize.bean).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
