/*
 * Bean pairing url0 with url1List; the list is kept by reference, so later edits to the caller's
 * list show through getUrl1List.
 */
package com.evrerel.ping.util;

import java.util.List;

/**
 * 额外Ping的一组地址：第一层URL（组名）和它的第二层URL列表
 */
public class PingURLInfo {
    private String url0;
    private List<String> url1List;

    public String getUrl0() {
        return url0;
    }

    public void setUrl0(String url0) {
        this.url0 = url0;
    }

    public List<String> getUrl1List() {
        return url1List;
    }

    public void setUrl1List(List<String> url1List) {
        this.url1List = url1List;
    }
}
