package com.alipay.sdk.pay;

import java.util.Map;

/**
 * The answer of PayTask.payV2, read from its map (keys resultStatus, result, memo).
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    /**
     * "9000" is success; "8000", "4000", "6001", "6002", "6004" and others as Alipay defines them.
     */
    public String getResultStatus() {
        return resultStatus;
    }

    /**
     * The signed result text of the payment.
     */
    public String getResult() {
        return result;
    }
}
