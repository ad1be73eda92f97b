/*
 * Holds a display name plus five string arguments that RecyclerAdapter binds to row views and
 * filters by name. Every field is set only in the constructors and has a getter but no setter, so
 * values stay fixed after construction.
 */
package kr.co.tordetor.hellolms.loginView.recyclerview;

public class RecyclerItem {
    private String name;
    private String argu1;
    private String argu2;
    private String argu3;
    private String argu4;
    private String argu5;

    /**
     * This constructor stores an empty string for argu5, not null.
     */
    public RecyclerItem(String name, String argu1, String argu2, String argu3, String argu4) {
        this.name = name;
        this.argu1 = argu1;
        this.argu2 = argu2;
        this.argu3 = argu3;
        this.argu4 = argu4;
        this.argu5 = "";
    }

    public RecyclerItem(String name, String argu1, String argu2, String argu3, String argu4, String argu5) {
        this.name = name;
        this.argu1 = argu1;
        this.argu2 = argu2;
        this.argu3 = argu3;
        this.argu4 = argu4;
        this.argu5 = argu5;
    }

    public String getName(){
        return name;
    }

    public String getArgu1(){
        return argu1;
    }

    public String getArgu2(){
        return argu2;
    }

    public String getArgu3(){
        return argu3;
    }

    public String getArgu4(){
        return argu4;
    }

    public String getArgu5(){
        return argu5;
    }

    /**
     * Converts to the name alone, without any of the arguments.
     */
    public String toString(){
        return name;
    }
}
