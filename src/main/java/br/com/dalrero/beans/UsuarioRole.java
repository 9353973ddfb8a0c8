package br.com.dalrero.beans;

public enum UsuarioRole {

    /**
     * getRole gives lowercase text like "admin"; name() still returns "ADMIN".
     */
    ADMIN("admin"),
    USER("user");

    private String role;

    UsuarioRole(String role){
        this.role = role;
    }

    public String getRole(){
        return this.role;
    }
}
