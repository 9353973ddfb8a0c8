/*
 * Boots the full application context and checks the database it connects to. The test requires all
 * three tables to exist in the public schema and at least one ADMIN user to be present.
 */
package br.com.dalrero;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.dalrero.beans.UsuarioRole;
import br.com.dalrero.beans.dao.UsuarioDAO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class AuthServerApplicationTests {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private UsuarioDAO usuarioDAO;

	@Test
	void startsAgainstPostgresWithTablesAndFirstAdmin() {
		var tables = jdbcTemplate.queryForList("SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'", String.class);
		assertThat(tables).contains("usuario", "usuario_sessao", "esqueci_minha_senha");
		// The test inserts no users itself, so an ADMIN must already exist when the context
		// starts.
		assertThat(usuarioDAO.findAll()).anyMatch(usuario -> usuario.getRole() == UsuarioRole.ADMIN);
	}
}
