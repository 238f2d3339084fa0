/*
 * Builds attachment JWTs on java-jwt. Unlike a string-only claim path, withClaims keeps each
 * claim's type: the map goes into the payload as it is (strings, booleans, numbers, dates, lists
 * and maps).
 */
package kd.bos.attachment.util;

import java.util.Date;
import java.util.Map;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;

public class AttachmentJWTCreator {

    public static class Builder {
        private final JWTCreator.Builder builder = JWT.create();

        public Builder withSubject(String subject) {
            builder.withSubject(subject);
            return this;
        }

        public Builder withIssuer(String issuer) {
            builder.withIssuer(issuer);
            return this;
        }

        public Builder withIssuedAt(Date issuedAt) {
            builder.withIssuedAt(issuedAt);
            return this;
        }

        public Builder withExpiresAt(Date expiresAt) {
            builder.withExpiresAt(expiresAt);
            return this;
        }

        public Builder withClaims(Map<String, Object> claims) {
            builder.withPayload(claims);
            return this;
        }

        public String sign(Algorithm algorithm) {
            return builder.sign(algorithm);
        }
    }
}
