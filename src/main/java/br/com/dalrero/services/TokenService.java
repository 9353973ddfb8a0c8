/*
 * Issues and checks JWTs signed with HMAC-SHA256. generateToken puts the username in the subject,
 * a fixed issuer, a random id and an expiry a configured number of hours ahead. validateToken
 * verifies signature, issuer and expiry with the same secret and returns the subject. Both read
 * the secret and the lifetime from application properties, so changing the secret invalidates
 * every token already issued.
 */
package br.com.dalrero.services;

import br.com.dalrero.beans.Usuario;
import br.com.dalrero.exceptions.BusinessException;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTCreationException;
import com.auth0.jwt.exceptions.JWTVerificationException;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TokenService {

    private static final String ISSUER = "auth-server";

    private Logger log = LoggerFactory.getLogger(TokenService.class);

    @Value("${api.security.token.secret}")
    private String secret;

    /**
     * With a value of 8, a token made at 09:00 expires at 17:00 the same day.
     */
    @Value("${api.security.token.expiration-hours}")
    private long expirationHours;

    /**
     * The random JWT id keeps two tokens of the same user and second apart, since
     * UsuarioSessao.token is unique.
     */
    public String generateToken(Usuario usuario) {
        try {
            return JWT.create()
                    .withIssuer(ISSUER)
                    .withSubject(usuario.getUsername())
                    .withJWTId(UUID.randomUUID().toString())
                    .withExpiresAt(Instant.now().plus(expirationHours, ChronoUnit.HOURS))
                    .sign(Algorithm.HMAC256(secret));
        } catch (JWTCreationException exception) {
            // Creation failures surface as BusinessException, with the library's exception kept as
            // the cause.
            throw new BusinessException("Erro ao gerar token", exception);
        }
    }

    /**
     * The token's subject (the username), or null when the signature, issuer or expiry fails.
     */
    public String validateToken(String token) {
        try {
            return JWT.require(Algorithm.HMAC256(secret)).withIssuer(ISSUER).build().verify(token).getSubject();
        } catch (JWTVerificationException exception) {
            log.debug("Token inv\u00e1lido: {}", exception.getMessage());
            // Returning null instead of throwing lets SecurityFilter simply leave the request
            // anonymous.
            return null;
        }
    }
}
