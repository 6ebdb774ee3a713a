/*
 * Calls a public method on a target object by name through reflection, as the body of a thread.
 * run finds the method from the runtime classes of the arguments, then stores either its return
 * value or the exception raised in result. Read the result with getResult after the thread has
 * finished, and use isExceptionResult to tell the two cases apart by class-name suffix.
 */
package gov.va.med.via.rpc;

import java.lang.reflect.Method;

public class QueryThread implements Runnable {
    private Object classObj;
    private String methodName;
    private Object[] args;
    private Object result;

    public QueryThread(Object dao,String methodName,Object[] args) {
        this.classObj=dao;
        this.methodName=methodName;
        this.args=args;
    }
    
    public Object getResult(){
        return this.result;
    }
    
    public boolean isExceptionResult(){
        return (
            (this.result != null)
            && (this.result.getClass().getName().endsWith("Exception")));
    }

    @Override
    public void run() {
        // A null target leaves result null.
        if (this.classObj==null)
            return;
        try {
            Class cls=this.classObj.getClass();
            Class[] paramTypes=new Class[this.args.length];
            for (int i=0;i<this.args.length;i++)
                paramTypes[i]=this.args[i].getClass();
            Method method=this.getMethod(cls,methodName,paramTypes);
            this.result = method.invoke(this.classObj, this.args);
        }
        catch (Exception e){
            this.result=e;   
        }
        
    }
    
    private Method getMethod(Class theClass,String methodName,Class[] paramTypes)
    throws NoSuchMethodException{
        Method[] methods=theClass.getMethods();
        for (Method method : methods){
            if (method.getName().equals(methodName)){
                Class[] methodParamTypes=method.getParameterTypes();
                if (methodParamTypes.length==paramTypes.length){
                    boolean isParamMatch=true;
                    for (int i=0;i<paramTypes.length;i++){
                        Class param=methodParamTypes[i];
                        // Runtime argument classes are boxed, so a parameter declared int never
                        // matches an Integer argument.
                        if (!param.isAssignableFrom(paramTypes[i])){
                                isParamMatch=false;
                        }
                    }
                    if (isParamMatch)
                        return method;
                }
            }
        }
        throw new NoSuchMethodException();
    
    }
}
