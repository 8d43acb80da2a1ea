// Stand-in for the platform: the client apps a page can be opened from.
package kd.bos.login.service.dto;

public enum AppType {
    DingTalk("dingtalk");

    private final String name;

    AppType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
