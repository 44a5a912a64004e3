/*
 * Converts a properties resource into an INI-like string wrapped in braces, grouping keys of the
 * form section.param under [section] headers. TransforPropertiesToIni runs three steps that must
 * stay in this order. getProperties loads the resource into the static contains map, IniConfig
 * groups those entries into the static configMap, and sectionSplice renders configMap. The static
 * maps are shared by all calls and configMap is only ever added to, so sections loaded by an
 * earlier call also appear in later output.
 */
package cn.torbenia.SJJ1310.devices;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertiesUtils {
    private static Map<Object,Object> contains = new HashMap<Object, Object>();
    private static Map<String,Map<Object,Object>> configMap = new HashMap<String,Map<Object,Object>>();
    private static Properties property = null;
    /**
     * -解析Properties文件
     */

    private static void getProperties(String fileName)
    {
        try {
            property = new Properties();
            // A relative name resolves against this class's package. If loading fails, an
            // IllegalStateException is thrown and no ini text is produced.
            InputStream in =  PropertiesUtils.class.getResourceAsStream(fileName);
            property.load(in);     ///加载属性列表
            contains = property;
            in.close();
        }
        catch(Exception e){
            e.printStackTrace();
            throw new IllegalStateException("Cannot load properties resource: " + fileName, e);
        }
    }

    /**
     * 将properties按节点名分组转化为Map
     */
    private static void IniConfig(){
        for (Iterator<Map.Entry<Object, Object>> it = contains.entrySet().iterator(); it.hasNext();){
            Map.Entry<Object, Object> entry = it.next();
            // Only the first two dot-separated parts are used, so "host.ip.v4" is filed under
            // section "host" as "ip"; a key with no dot makes getSection throw
            // ArrayIndexOutOfBoundsException.
            String section = getSection(entry.getKey().toString(),0);
            String param = getSection(entry.getKey().toString(),1);

            if(!configMap.containsKey(getSection(entry.getKey().toString(),0))){

                configMap.put(section,new HashMap<Object, Object>());
            }
            configMap.get(section).put(param,entry.getValue());
        }
    }

    /**
     * 节点拼接函数
     *
     */
    private static String sectionSplice(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        for (Iterator<Map.Entry<String, Map<Object, Object>>> it = configMap.entrySet().iterator(); it.hasNext();){
            Map.Entry<String, Map<Object, Object>> entry = it.next();
            Map<Object, Object> param = entry.getValue();
            if(!stringBuilder.toString().contains("["+entry.getKey()+"]"))
                stringBuilder.append("["+entry.getKey()+"]"+'\n');
            for (Iterator<Map.Entry<Object, Object>> it1 = param.entrySet().iterator(); it1.hasNext();){
                Map.Entry<Object, Object> entry1 = it1.next();
                stringBuilder.append(entry1.getKey()+"="+entry1.getValue()+'\n');
            }
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * 正则取HostIndex值
     *
     * */

    private static int getHostIndex(String reg){
        String regEx="\\d+";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(reg);
        if(matcher.find()){
            return Integer.valueOf(matcher.group(0));
        }
        return 0;


    }

    /**
     * properties转化Ini字符串
     *
     * */
    public static String TransforPropertiesToIni(String filename){

        getProperties(filename);
        IniConfig();
        String iniString = sectionSplice();
        return iniString;
    }

    /**
     * 按"."分割后取第i段（0为节点名，1为参数名）
     *
     **/

    private static String getSection(String str,int i){
        String [] strings = str.split("\\.");
        return strings[i];
    }



}
