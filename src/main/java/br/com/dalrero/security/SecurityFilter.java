/*
 * Runs once per request, ahead of Spring's username/password filter. It reads the bearer token,
 * asks TokenService for the username inside it, loads that user and installs it with its
 * authorities as the current authentication. It rejects nothing itself; the authorization rules
 * later refuse the requests that stay anonymous.
 */
package br.com.dalrero.security;

import br.com.dalrero.beans.dao.UsuarioDAO;
import br.com.dalrero.services.TokenService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Turns "Authorization: Bearer <token>" into an authenticated request; a missing or invalid token
 * leaves the request anonymous.
 */
@Component
public class SecurityFilter extends OncePerRequestFilter {

    @Autowired
    private TokenService tokenService;

    @Autowired
    private UsuarioDAO usuarioDAO;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        var header = request.getHeader("Authorization");
        if (header != null && header.startsWith("Bearer ")) {
            var username = tokenService.validateToken(header.substring("Bearer ".length()));
            // A valid token whose user no longer exists still ends anonymous, because the null
            // user skips the next step.
            var usuario = username == null ? null : usuarioDAO.findByUsername(username);
            if (usuario != null) {
                // Credentials are null because the token has already been verified, so no password
                // sits in the security context.
                var authentication = new UsernamePasswordAuthenticationToken(usuario, null, usuario.getAuthorities());
                SecurityContextHolder.getContext().setAuthentication(authentication);
            }
        }
        // The chain always continues, whether or not an authentication was set.
        filterChain.doFilter(request, response);
    }
}
