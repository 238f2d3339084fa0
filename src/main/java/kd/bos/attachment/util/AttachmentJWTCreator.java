/*
 * Builds attachment JWTs on java-jwt. Unlike a string-only claim path, withClaims keeps each
 * claim's type: strings, booleans, numbers, dates, lists and maps go into the payload as they are.
 * Numbers other than Integer, Long and Double become Long (whole) or Double, and values JSON cannot
 * carry become their text, also inside lists and maps.
 */
package kd.bos.attachment.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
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
            Map<String, Object> payload = new LinkedHashMap<>();
            for (Map.Entry<String, Object> claim : claims.entrySet()) {
                if (claim.getKey() != null) {
                    payload.put(claim.getKey(), toClaimValue(claim.getValue()));
                }
            }
            builder.withPayload(payload);
            return this;
        }

        public String sign(Algorithm algorithm) {
            return builder.sign(algorithm);
        }

        private static Object toClaimValue(Object value) {
            if (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer
                    || value instanceof Long || value instanceof Double || value instanceof Date || value instanceof Instant) {
                return value;
            }
            if (value instanceof Number) {
                Number number = (Number) value;
                boolean whole = value instanceof Short || value instanceof Byte || value instanceof BigInteger
                        || (value instanceof BigDecimal && ((BigDecimal) value).stripTrailingZeros().scale() <= 0);
                return whole ? (Object) number.longValue() : (Object) number.doubleValue();
            }
            if (value instanceof Map) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    map.put(String.valueOf(entry.getKey()), toClaimValue(entry.getValue()));
                }
                return map;
            }
            if (value instanceof Iterable || value instanceof Object[]) {
                List<Object> list = new ArrayList<>();
                for (Object item : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Iterable<?>) value) {
                    list.add(toClaimValue(item));
                }
                return list;
            }
            return value.toString();
        }
    }
}
