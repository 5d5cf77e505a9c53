/*
 * Holds one payment order for a media channel; fields are filled by setters or by jsonStrToObject,
 * checked by checkAvailable, and turned back into a JSON string or a string map. Input and output
 * keys differ: input reads server_id into the pay server id, toJsonString writes the order id as
 * pre_order_id, and toHashMap uses camel-case names. Currency name and exchange rate are read from
 * input but appear in neither output. Order id, transaction id and extended parameters are set
 * only through setters.
 */
package com.caltanix.sdk.mediachannel.bean;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;

import org.json.JSONObject;

public class CGMediaChPayOrderParams {
    /**
     * Tag reported in the checkAvailable error log.
     */
    protected static final String LOG_TAG = "CGMediaChPayOrderParams";

    public int getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(int exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currency) {
        this.currencyName = currency;
    }

    /**
     * Read from exchange_rate in jsonStrToObject, where a missing value becomes 0 through optInt.
     */
    public int exchangeRate;

    public String currencyName;
    /***
     * server params
     */
    private String mOrderId ;

    //透传参数字段
    private String mThroughCargo ;

    /***
     * game params
     */
    private String mProductId ;

    private String mProductName;

    private String mProductDesc;

    private String mAmount;

    /**
     * Exposed through getAppServerId, since there is no getPayServerId getter.
     */
    private String mPayServerId;
    private String extendedParameters;
    /***
     * product params
     */

    private String mTransactionId;


    /***
     * setter
     */
    public void setAmount(String mAmount) {
        this.mAmount = mAmount;
    }

    public void setThroughCargo(String mCpTxData) {
        this.mThroughCargo = mCpTxData;
    }

    public void setOrderId(String mOrderId) {
        this.mOrderId = mOrderId;
    }

    public void setPayServerId(String mPayServerId) {
        this.mPayServerId = mPayServerId;
    }

    public void setProductId(String mProductId) {
        this.mProductId = mProductId;
    }

    public void setTransactionId(String mTransactionId) {
        this.mTransactionId = mTransactionId;
    }

    public void setProductName(String mProductName) {
        this.mProductName = mProductName;
    }



    /***
     * getter
     */

    public String getOrderId() {
        return this.mOrderId;
    }

    public String getAppServerId() {
        return this.mPayServerId;
    }

    public String getTransactionId() {
        return this.mTransactionId;
    }

    public String getThroughCargo() {
        return this.mThroughCargo;
    }

    public String getProductId() {
        return this.mProductId;
    }

    public String getAmount() {
        return this.mAmount;
    }

    public String getProductName() {
        return this.mProductName;
    }

    public String getProductDesc() {
        return this.mProductDesc;
    }

    public void setProductDesc(String mProductDesc) {
        this.mProductDesc = mProductDesc;
    }

    public String getExtendedParameters() {
        return extendedParameters;
    }

    public void setExtendedParameters(String extendedParameters) {
        this.extendedParameters = extendedParameters;
    }

    /**
     * Returns null when the string is not valid JSON; missing keys become empty strings through
     * optString rather than null.
     */
    public static CGMediaChPayOrderParams jsonStrToObject(String jsonStr){


        try {
            JSONObject param = new JSONObject(jsonStr);

            CGMediaChPayOrderParams orderParams = new CGMediaChPayOrderParams();

            orderParams.setAmount(param.optString("amount"));
            orderParams.setProductId(param.optString("product_id"));
            orderParams.setPayServerId(param.optString("server_id"));
            orderParams.setProductName(param.optString("product_name"));
            orderParams.setProductDesc(param.optString("product_desc"));
            orderParams.setThroughCargo(param.optString("through_cargo"));
            orderParams.setCurrencyName(param.optString("currency_name"));
            orderParams.setExchangeRate(param.optInt("exchange_rate"));

            return orderParams;

        }catch (Exception e){
            e.printStackTrace();
        }

        return  null;
    }


    /**
     * Returns an empty string when product name, id and amount are all valid; otherwise it returns
     * the failing names followed by are lost!, so an empty name and amount 0 give
     * productName,amount,are lost!. Callers test the returned string for emptiness, because no
     * boolean is returned.
     */
    public String checkAvailable(){

        boolean isAvailable = true;

        StringBuilder sb = new StringBuilder();

        if(TextUtils.isEmpty(mProductName)){
            isAvailable = false;
            sb.append("productName,");
        }

        if(TextUtils.isEmpty(mProductId)){
            isAvailable = false;
            sb.append("ProductId,");
        }

        // A non-integer amount such as "1.5" counts as missing.
        if(TextUtils.isEmpty(mAmount) || !isPositiveInt(mAmount) ){
            isAvailable = false;
            sb.append("amount,");
        }

        if(!isAvailable){
            sb.append("are lost!");
            // The log carries the same list, for example Missing required parametersProductId,are
            // lost!.
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .methodName("isAvailable")
                            .logLevel(CGLog.LogLevel.e)
                            .logs(String.format("Missing required parameters%s",sb))
                            .build()
            );

        }

        return sb.toString() ;

    }

    /**
     * Follows Integer.parseInt rules, so text with spaces fails while +5 passes; a
     * NumberFormatException gives false instead of propagating.
     */
    private static boolean isPositiveInt(String value) {
        try {
            return Integer.parseInt(value) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Blank optional fields are written as empty strings, but through_cargo, pre_order_id and
     * amount are put as they are, and a null value leaves that key out of the JSON object.
     */
    public String toJsonString(){

        JSONObject param = new JSONObject();

        try {
            param.put("through_cargo",this.mThroughCargo);
            param.put("pre_order_id",this.mOrderId);
            param.put("product_name",TextUtils.isEmpty(mProductName) ? "" : mProductName);
            param.put("amount",this.mAmount);
            param.put("server_id",TextUtils.isEmpty(mPayServerId) ? "" : mPayServerId);
            param.put("product_id",TextUtils.isEmpty(mProductId) ? "" : mProductId);
            param.put("transaction_id",TextUtils.isEmpty(mTransactionId) ? "" : mTransactionId);
            param.put("product_desc",TextUtils.isEmpty(mProductDesc) ? "" : mProductDesc);
            param.put("extended_parameters",TextUtils.isEmpty(extendedParameters) ? "" : extendedParameters);
        }catch (Exception e){
            e.printStackTrace();;
        }

        return param.toString();
    }

    /**
     * Only non-empty fields are added, so an order with just a product id yields a one-entry map;
     * through_cargo keeps its snake-case key while the rest are camel case.
     */
    public HashMap<String, String> toHashMap(){

        HashMap<String,String> result = new HashMap<>();

        if(!TextUtils.isEmpty(mOrderId)){
            result.put("orderId",mOrderId);
        }

        if(!TextUtils.isEmpty(mThroughCargo)){
            result.put("through_cargo",mThroughCargo);
        }

        if(!TextUtils.isEmpty(mProductId)){
            result.put("productId",mProductId);
        }

        if(!TextUtils.isEmpty(mProductName)){
            result.put("productName",mProductName);
        }

        if(!TextUtils.isEmpty(mProductDesc)){
            result.put("productDesc",mProductDesc);
        }

        if(!TextUtils.isEmpty(mAmount)){
            result.put("amount",mAmount);
        }

        if(!TextUtils.isEmpty(mPayServerId)){
            result.put("payServerId",mPayServerId);
        }

        if(!TextUtils.isEmpty(mTransactionId)){
            result.put("transactionId",mTransactionId);
        }

        if(!TextUtils.isEmpty(extendedParameters)){
            result.put("extendedParameters",extendedParameters);
        }

        return result;
    }


}
