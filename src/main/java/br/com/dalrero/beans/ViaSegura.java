/*
 * Grant-or-deny flag, DENIED or GRANTED, each exposing a lowercase string label.
 */
package br.com.dalrero.beans;

public enum ViaSegura {
    DENIED("denied"), GRANTED("granted");

    private String viaSegura;

    ViaSegura(String viaSegura){
        this.viaSegura = viaSegura;
    }

    public String getViaSegura(){
        return this.viaSegura;
    }
}
