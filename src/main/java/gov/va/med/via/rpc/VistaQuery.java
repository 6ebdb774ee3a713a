/*
 * Builds the text of one broker request. Each addParameter call appends to a single parameter
 * string, in the order the broker will read them, and buildMessage wraps that string in the fixed
 * header, the RPC name and a terminating char 4. A literal is its type digit, its value packed
 * with a three-digit length, then 'f'. A list packs every key and value the same way. encrypt
 * translates text from one CIPHER_PAD row to a different one and stores both row indexes in the
 * result, so the receiver can reverse the translation.
 */
package gov.va.med.via.rpc;

import java.util.Random;

/**
 * One remote procedure call with its parameters, packed into the broker's message format.
 */
public class VistaQuery {
    /**
     * Type digits written ahead of each parameter: LITERAL for one value, LIST for key-value
     * entries.
     */
    public static final int LITERAL=0;
    public static final int LIST=2;

    /**
     * The broker's cipher pad: 20 rows, each holding the 94 printable characters other than '^'.
     */
    private static final String[] CIPHER_PAD={
        "wkEo-ZJt!dG)49K{nX1BS$vH<&:Myf*>Ae0jQW=;|#PsO`'%+rmb[gpqN,l6/hFC@DcUa ]z~R}\"V\\iIxu?872.(TYL5_3",
        "rKv`R;M/9BqAF%&tSs#Vh)dO1DZP> *fX'u[.4lY=-mg_ci802N7LTG<]!CWo:3?{+,5Q}(@jaExn$~p\\IyHwzU\"|k6Jeb",
        "\\pV(ZJk\"WQmCn!Y,y@1d+~8s?[lNMxgHEt=uw|X:qSLjAI*}6zoF{T3#;ca)/h5%`P4$r]G'9e2if_>UDKb7<v0&- RBO.",
        "depjt3g4W)qD0V~NJar\\B \"?OYhcu[<Ms%Z`RIL_6:]AX-zG.#}$@vk7/5x&*m;(yb2Fn+l'PwUof1K{9,|EQi>H=CT8S!",
        "NZW:1}K$byP;jk)7'`x90B|cq@iSsEnu,(l-hf.&Y_?J#R]+voQXU8mrV[!p4tg~OMez CAaGFD6H53%L/dT2<*>\"{\\wI=",
        "vCiJ<oZ9|phXVNn)m K`t/SI%]A5qOWe\\&?;jT~M!fz1l>[D_0xR32c*4.P\"G{r7}E8wUgyudF+6-:B=$(sY,LkbHa#'@Q",
        "hvMX,'4Ty;[a8/{6l~F_V\"}qLI\\!@x(D7bRmUH]W15J%N0BYPkrs&9:$)Zj>u|zwQ=ieC-oGA.#?tfdcO3gp`S+En K2*<",
        "jd!W5[];4'<C$/&x|rZ(k{>?ghBzIFN}fAK\"#`p_TqtD*1E37XGVs@0nmSe+Y6Qyo-aUu%i8c=H2vJ\\) R:MLb.9,wlO~P",
        "2ThtjEM+!=xXb)7,ZV{*ci3\"8@_l-HS69L>]\\AUF/Q%:qD?1~m(yvO0e'<#o$p4dnIzKP|`NrkaGg.ufCRB[; sJYwW}5&",
        "vB\\5/zl-9y:Pj|=(R'7QJI *&CTX\"p0]_3.idcuOefVU#omwNZ`$Fs?L+1Sk<,b)hM4A6[Y%aDrg@~KqEW8t>H};n!2xG{",
        "sFz0Bo@_HfnK>LR}qWXV+D6`Y28=4Cm~G/7-5A\\b9!a#rP.l&M$hc3ijQk;),TvUd<[:I\"u1'NZSOw]*gxtE{eJp|y (?%",
        "M@,D}|LJyGO8`$*ZqH .j>c~h<d=fimszv[#-53F!+a;NC'6T91IV?(0x&/{B)w\"]Q\\YUWprk4:ol%g2nE7teRKbAPuS_X",
        ".mjY#_0*H<B=Q+FML6]s;r2:e8R}[ic&KA 1w{)vV5d,$u\"~xD/Pg?IyfthO@CzWp%!`N4Z'3-(o|J9XUE7k\\TlqSb>anG",
        "xVa1']_GU<X`|\\NgM?LS9{\"jT%s$}y[nvtlefB2RKJW~(/cIDCPow4,>#zm+:5b@06O3Ap8=*7ZFY!H-uEQk; .q)i&rhd",
        "I]Jz7AG@QX.\"%3Lq>METUo{Pp_ |a6<0dYVSv8:b)~W9NK`(r'4fs&wim\\kReC2hg=HOj$1B*/nxt,;c#y+![?lFuZ-5D}",
        "Rr(Ge6F Hx>q$m&C%M~Tn,:\"o'tX/*yP.{lZ!YkiVhuw_<KE5a[;}W0gjsz3]@7cI2\\QN?f#4p|vb1OUBD9)=-LJA+d`S8",
        "I~k>y|m};d)-7DZ\"Fe/Y<B:xwojR,Vh]O0Sc[`$sg8GXE!1&Qrzp._W%TNK(=J 3i*2abuHA4C'?Mv\\Pq{n#56LftUl@9+",
        "~A*>9 WidFN,1KsmwQ)GJM{I4:C%}#Ep(?HB/r;t.&U8o|l['Lg\"2hRDyZ5`nbf]qjc0!zS-TkYO<_=76a\\X@$Pe3+xVvu",
        "yYgjf\"5VdHc#uA,W1i+v'6|@pr{n;DJ!8(btPGaQM.LT3oe?NB/&9>Z`-}02*%x<7lsqz4OS ~E$\\R]KI[:UwC_=h)kXmF",
        "5:iar.{YU7mBZR@-K|2 \"+~`M%8sq4JhPo<_X\\Sg3WC;Tuxz,fvEQ1p9=w}FAI&j/keD0c?)LN6OHV]lGy'$*>nd[(tb!#"
    };
    /**
     * Shared by every query to pick pad rows; the picks need not be reproducible, because both row
     * indexes travel with the result.
     */
    private static final Random random=new Random();

    private String rpcName;
    /**
     * Starts empty, and buildMessage sends "4f" instead when no parameter was added.
     */
    private String params="";

    public VistaQuery(String rpcName){
        this.rpcName=rpcName;
    }

    public void addParameter(int type,String value){
        // Example: addParameter(LITERAL,"1") appends "0", "0011" and "f", giving "00011f".
        params+=type+RPCStringUtils.strPack(value,3)+'f';
    }

    /**
     * Each entry is sent as its packed key and value; every entry but the last ends in 't'.
     */
    public void addParameter(int type,DictionaryHashList list){
        // For an empty list, only the type digit is appended, with no closing 'f'.
        params+=type;
        for (int i=0;i<list.size();i++){
            KeyValuePair kvp=list.get(i);
            // Example: the entry ("\"FILE\"","11") as the last entry appends "006\"FILE\"" then
            // "00211" then 'f'. A null value is packed as the text "null".
            params+=RPCStringUtils.strPack(kvp.getKey(),3)
                   +RPCStringUtils.strPack(String.valueOf(kvp.getValue()),3)
                   +(i==list.size()-1 ? 'f' : 't');
        }
    }

    public void addEncryptedParameter(int type,String value){
        // The packed length counts the two row-marker characters that encrypt adds.
        addParameter(type,encrypt(value));
    }

    public String buildMessage(){
        // The name's length travels as one character whose code is that length; "DDR LISTER" is
        // preceded by char 10.
        return "[XWB]11302"+(char)1+'1'+(char)rpcName.length()+rpcName+'5'
               +(params.isEmpty() ? "4f" : params)+(char)4;
    }

    /**
     * Translates s from one random pad row to another, and marks the two rows at either end.
     */
    public static String encrypt(String s){
        // b is drawn from one fewer row and stepped past a, so it never equals a and each other
        // row is equally likely: with a=7, a draw of 7 becomes 8, while a draw of 6 stays 6.
        int a=random.nextInt(CIPHER_PAD.length);
        int b=random.nextInt(CIPHER_PAD.length-1);
        if (b>=a)
            b++;
        String result="";
        for (char c : s.toCharArray()){
            int idx=CIPHER_PAD[a].indexOf(c);
            // Characters not found in row a are copied unchanged.
            result+=(idx==-1) ? c : CIPHER_PAD[b].charAt(idx);
        }
        // Row indexes plus 32 become printable characters: a leads and b trails, so a reader maps
        // from the trailing row back to the leading one. Example: a=0 gives ' ', b=19 gives '3'.
        return (char)(a+32)+result+(char)(b+32);
    }
}
