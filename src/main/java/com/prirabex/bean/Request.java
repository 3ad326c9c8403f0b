package com.prirabex.bean;

import java.util.List;

/** Request bodies sent to the partner server (as JSON). */
public class Request {
    public static class activePartnerRequest {
        public String packageName;
        public List<String> signatureHashes;

        public activePartnerRequest(String packageName, List<String> signatureHashes) {
            this.packageName = packageName;
            this.signatureHashes = signatureHashes;
        }
    }
}
