package com.caltanix.sdk.advertising.bean;

/**
 * What one ad impression earned, as a platform helper's sendDataToBi reports it to BI
 * (the ad_revdata event).
 */
public class BiEventBean {
    /**
     * All fields are final and there are no setters, so the bean cannot change after it is built.
     */
    private final String network_name;
    private final double publisher_revenue;
    private final String adUnit_format;
    private final String currency;
    private final String id;
    private final String ad_source;

    /**
     * @param network_name      the network that served the ad
     * @param publisher_revenue what the impression earned, in millionths of the currency
     * @param adUnit_format     the ad format
     * @param currency          the currency
     * @param id                the ad unit id
     * @param ad_source         the mediation that served the ad, such as "max"
     */
    public BiEventBean(String network_name, double publisher_revenue, String adUnit_format, String currency,
                       String id, String ad_source) {
        // Values are stored as given, with no scaling or checks. The caller converts revenue to
        // millionths first: 0.0025 USD is passed as 2500.0.
        this.network_name = network_name;
        this.publisher_revenue = publisher_revenue;
        this.adUnit_format = adUnit_format;
        this.currency = currency;
        this.id = id;
        this.ad_source = ad_source;
    }

    /** @return the network that served the ad */
    public String getNetwork_name() {
        return network_name;
    }

    /** @return what the impression earned, in millionths of the currency */
    public double getPublisher_revenue() {
        return publisher_revenue;
    }

    /** @return the ad format */
    public String getAdUnit_format() {
        return adUnit_format;
    }

    /** @return the currency */
    public String getCurrency() {
        return currency;
    }

    /** @return the ad unit id */
    public String getId() {
        return id;
    }

    /** @return the mediation that served the ad */
    public String getAd_source() {
        return ad_source;
    }
}
