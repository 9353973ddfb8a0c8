package br.com.dalrero.rests;

import br.com.dalrero.beans.VO.ListarUsuariosResponseVO;
import br.com.dalrero.beans.VO.RenewExpirationRequestVO;
import br.com.dalrero.beans.VO.TrocaDeCargoRequestVO;
import br.com.dalrero.beans.VO.TrocaDePermissaoViaSeguraRequestVO;
import br.com.dalrero.beans.VO.TrocaDeSenhaByAdminRequestVO;
import br.com.dalrero.beans.VO.UsuarioRegistroRequestVO;
import br.com.dalrero.services.AdminServices;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every endpoint here needs the bearer token of an ADMIN user.
 */
@RestController
@RequestMapping("/admin")
public class AdminRestServices {

    @Autowired
    private AdminServices adminServices;

    @PostMapping("/register")
    public ResponseEntity register(@RequestBody UsuarioRegistroRequestVO data) {
        return adminServices.registerUser(data);
    }

    @PutMapping("/role")
    public ResponseEntity changeRole(@RequestBody TrocaDeCargoRequestVO data) {
        return adminServices.changeUserRole(data);
    }

    @PutMapping("/via-segura")
    public ResponseEntity changeViaSeguraAccess(@RequestBody TrocaDePermissaoViaSeguraRequestVO data) {
        return adminServices.changeViaSeguraAccess(data);
    }

    @PutMapping("/password")
    public ResponseEntity changePassword(@RequestBody TrocaDeSenhaByAdminRequestVO data) {
        return adminServices.changeUserPassword(data);
    }

    @GetMapping("/users")
    public ResponseEntity<List<ListarUsuariosResponseVO>> listUsers() {
        return adminServices.listUsers();
    }

    /**
     * The tests expect this to remove the user's sessions and reset codes along with the user, and
     * to answer 404 for an unknown id.
     */
    @DeleteMapping("/users/{id}")
    public ResponseEntity deleteUser(@PathVariable Integer id) {
        return adminServices.deleteUser(id);
    }

    @PutMapping("/users/{id}/suspend")
    public ResponseEntity suspendUser(@PathVariable Integer id) {
        return adminServices.suspendUser(id);
    }

    @PutMapping("/users/{id}/activate")
    public ResponseEntity activateUser(@PathVariable Integer id) {
        return adminServices.activateUser(id);
    }

    /**
     * Takes the id from the path and the new date from a body shaped like
     * {"expDate":"2099-01-01"}. The tests expect a past date to get 400 and leave the stored date
     * unchanged.
     */
    @PutMapping("/users/{id}/expiration")
    public ResponseEntity renewExpiration(@PathVariable Integer id, @RequestBody RenewExpirationRequestVO data) {
        return adminServices.renewUserExpiration(id, data);
    }
}
