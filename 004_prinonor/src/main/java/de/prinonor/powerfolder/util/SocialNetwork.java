package de.prinonor.powerfolder.util;

/**
 * Social networks where links can be shared, with the address of each network's share page.
 */
public enum SocialNetwork {
    FACEBOOK("https://www.facebook.com/sharer/sharer.php?u={url}"),
    TWITTER("https://twitter.com/intent/tweet?url={url}&text={name}"),
    LINKEDIN("https://www.linkedin.com/sharing/share-offsite/?url={url}"),
    YAMMER("https://www.yammer.com/messages/new?status={name}%20{url}");

    private final String template;

    SocialNetwork(String template) {
        this.template = template;
    }

    /**
     * @return the address of the network's page that shares the link under the name.
     */
    public String shareLink(String url, String name) {
        return template.replace("{url}", Util.encodeForURL(url)).replace("{name}", Util.encodeForURL(name));
    }
}
