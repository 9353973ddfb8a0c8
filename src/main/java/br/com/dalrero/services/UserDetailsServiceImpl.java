/*
 * Supplies Spring Security with user records by username and delegates the lookup straight to
 * UsuarioDAO.
 */
package br.com.dalrero.services;

import br.com.dalrero.beans.dao.UsuarioDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class UserDetailsServiceImpl implements UserDetailsService{

    @Autowired
    private UsuarioDAO repository;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException{
        // Whatever the DAO returns for the username is handed back unchanged, with no null check
        // or exception thrown here.
        return repository.findByUsername(username);
    }
}
