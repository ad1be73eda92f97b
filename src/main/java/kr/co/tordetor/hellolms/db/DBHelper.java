/*
 * Keeps a local SQLite table of server entries, each made of nine text columns, and offers reads,
 * a full replace, single inserts and a delete-all on it. getInstance hands out one shared helper.
 * onCreate builds the table, and onUpgrade drops and rebuilds it when the version rises, which
 * discards every stored row. Reads go through getServerList, which returns an open Cursor.
 * getServerInfo maps that cursor's first row to a ServerInfo by column position, so the column
 * order in onCreate, the INSERT placeholders and the getString indexes must stay aligned. Each
 * read or write method stores the database handle it fetched in the shared sqLiteDatabase field.
 */
package kr.co.tordetor.hellolms.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import kr.co.tordetor.hellolms.beans.ServerInfo;

public class DBHelper extends SQLiteOpenHelper {
    
    public static final String DB_NAME = "hellolms.db"; // 데이터베이스 파일 이름을 설정한다
    /**
     * Raising this value makes onUpgrade run on the next open, and onUpgrade drops every stored
     * server row.
     */
    public static final int DB_VERSION = 1; // 데이터베이스의 버전을 설정한다
    public static final String TB_NAME_SERVER_LIST = "server_list"; // 테이블 이름을 설정한다
    
    private Context context;
    private String logTag = "DBHelper";
    /**
     * Overwritten by every read and write method with the handle that method fetched; this class
     * never closes it.
     */
    private SQLiteDatabase sqLiteDatabase;
    private static DBHelper dbHelper;
    
    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }
    
    /**
     * Synchronized so that two threads calling this at once cannot create two helpers. The context
     * from the first call is kept, and contexts passed later are ignored. The constructor is
     * public, so an instance built directly is separate from this shared one.
     */
    public static synchronized DBHelper getInstance(Context context) {            // getInstance() 메소드를 이용

        if (dbHelper == null) {                                                   // SQLiteOpenHelper에서 상속을 받은

            dbHelper = new DBHelper(context);                                     // DBHelper를 객체로 생성한다
        }   
        return dbHelper;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns have no key or uniqueness constraint, so duplicate ids are accepted. Their
        // order here is the positional order used by "VALUES (?,...)" and by getString(0) to
        // getString(8) in getServerInfo.
        String sql = "CREATE TABLE " + TB_NAME_SERVER_LIST + " ( " + "id TEXT" + 
                                                                    ", " + "name TEXT" + 
                                                                    ", " + "college TEXT" + 
                                                                    ", " + "protocol TEXT" +
                                                                    ", " + "domain TEXT" + 
                                                                    ", " + "menu_color TEXT" + 
                                                                    ", " + "menu_list TEXT" + 
                                                                    ", " + "min_ver_ios TEXT" + 
                                                                    ", " + "min_ver_android TEXT" + 
                                                                    " ) ";
        db.execSQL(sql); 
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an increase in version rebuilds the table; this method does nothing for any other
        // pair of versions.
        if(newVersion > oldVersion) {
            String sql = "drop table if exists " + TB_NAME_SERVER_LIST;
            db.execSQL(sql);
            this.onCreate(db);
        } 
    }
    
    public Cursor getServerListAll() {
        // An empty id means no WHERE clause, so every row is returned, sorted by name.
        return getServerList("");
    }
    
    /**
     * Returns an open cursor, and the caller must close it. A null or empty id selects all rows.
     * For example, the id "abc" runs "SELECT * FROM server_list WHERE id = ? ORDER BY name ASC;"
     * with the argument "abc".
     */
    public Cursor getServerList(String server_id) {        
        sqLiteDatabase = this.getReadableDatabase();
        
        StringBuilder rawQueryString = new StringBuilder();
        rawQueryString.append("SELECT * FROM ").append(TB_NAME_SERVER_LIST);
        
        String[] selectionArgs = null;
        if(server_id == null || "".equals(server_id)){
        }else{
            rawQueryString.append(" WHERE ").append("id = ?");
            selectionArgs = new String[]{server_id};
        }
        
        // Captured before ORDER BY is appended, so the fallback query keeps the same filter and
        // arguments but has no sorting.
        String rawQueryStringUnsorted = rawQueryString.toString();
        
        rawQueryString.append(" ORDER BY ").append("name ASC;");
        
        Cursor result = null;
        
        // If the sorted query throws SQLException, the query is run again unsorted. If that second
        // query also fails, its exception reaches the caller.
        try{
            result = sqLiteDatabase.rawQuery(rawQueryString.toString(), selectionArgs);
        }catch(SQLException se){
            // 정렬 쿼리가 실패하면 정렬 없이 다시 조회한다
            Log.e(logTag, se.toString());
            result = sqLiteDatabase.rawQuery(rawQueryStringUnsorted, selectionArgs);
        }
        
        return result;
    }
    
    /**
     * Reads only the first matching row, by position, and closes the cursor on both paths. It
     * returns null when nothing matches. A null or empty id selects all rows, so it then returns
     * the server that sorts first by name rather than null.
     */
    public ServerInfo getServerInfo(String server_id) {
        Cursor serverCursor = getServerList(server_id);
        
        if(serverCursor != null && serverCursor.getCount() > 0){
            serverCursor.moveToFirst();
            ServerInfo serverInfo = new ServerInfo(serverCursor.getString(0),
                                                   serverCursor.getString(1),
                                                   serverCursor.getString(2),
                                                   serverCursor.getString(3),
                                                   serverCursor.getString(4),
                                                   serverCursor.getString(5),
                                                   serverCursor.getString(6),
                                                   serverCursor.getString(7),
                                                   serverCursor.getString(8));
            serverCursor.close();
            
            return serverInfo;
        }else{
            if(serverCursor != null) serverCursor.close();
            return null;
        }
    }
    
    /**
     * Replaces the whole table inside one transaction. On any exception it logs, returns false,
     * and the finally block still ends the transaction. Because setTransactionSuccessful was not
     * reached, the DELETE is rolled back and the old rows remain. A null list fails at size()
     * inside the try and therefore also yields false.
     */
    public boolean refreshServerList(ArrayList<ServerInfo> newServerList) {
        sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try{
            StringBuilder execSQLString = new StringBuilder();
            execSQLString.append("DELETE FROM ").append(TB_NAME_SERVER_LIST).append(";");
            sqLiteDatabase.execSQL(execSQLString.toString());
            
            for (int i = 0; i < newServerList.size(); i++) {
                ServerInfo tmpInfo = newServerList.get(i);
                
                execSQLString = new StringBuilder();
                execSQLString.append("INSERT INTO ").append(TB_NAME_SERVER_LIST).append(" VALUES (?,?,?,?,?,?,?,?,?);");
                // String.valueOf turns a null field into the four-letter text "null", which is
                // stored in place of SQL NULL.
                sqLiteDatabase.execSQL(execSQLString.toString(), new Object[]{
                        String.valueOf(tmpInfo.getId()),
                        String.valueOf(tmpInfo.getName()),
                        String.valueOf(tmpInfo.getCollege()),
                        String.valueOf(tmpInfo.getProtocol()),
                        String.valueOf(tmpInfo.getDomain()),
                        String.valueOf(tmpInfo.getMenuColor()),
                        String.valueOf(tmpInfo.getMenuList()),
                        String.valueOf(tmpInfo.getMinVerIOS()),
                        String.valueOf(tmpInfo.getMinVerAndroid())});
            }
            
            // Must run before endTransaction in the finally block. Without it, the delete and all
            // the inserts are rolled back.
            sqLiteDatabase.setTransactionSuccessful();
            
        }catch(Exception SE){
            Log.e(logTag, SE.getMessage());
            return false;
        }finally{
            sqLiteDatabase.endTransaction();
        }
        
        return true;
    }
    
    /**
     * Inserts one row outside any transaction and does not check for an existing row with the same
     * id.
     */
    public void insertServerList(ServerInfo serverInfo) {
        insertServerList(   serverInfo.getId(),
                            serverInfo.getName(),
                            serverInfo.getCollege(),
                            serverInfo.getProtocol(),
                            serverInfo.getDomain(),
                            serverInfo.getMenuColor(),
                            serverInfo.getMenuList(), 
                            serverInfo.getMinVerIOS(),
                            serverInfo.getMinVerAndroid());
    }
    
    /**
     * Each call commits on its own. Null arguments are stored as the text "null" because of
     * String.valueOf.
     */
    public void insertServerList(  String id,
                                                String name,
                                                String college,
                                                String protocol,
                                                String domain,
                                                String menu_color,
                                                String menu_list,
                                                String min_ver_ios,
                                                String min_ver_android) {
        sqLiteDatabase = this.getWritableDatabase();
        
        StringBuilder execSQLString = new StringBuilder();
        execSQLString.append("INSERT INTO ").append(TB_NAME_SERVER_LIST).append(" VALUES (?,?,?,?,?,?,?,?,?);");
        
        sqLiteDatabase.execSQL(execSQLString.toString(), new Object[]{
                String.valueOf(id),
                String.valueOf(name),
                String.valueOf(college),
                String.valueOf(protocol),
                String.valueOf(domain),
                String.valueOf(menu_color),
                String.valueOf(menu_list),
                String.valueOf(min_ver_ios),
                String.valueOf(min_ver_android)});
    }
    
    /**
     * Clears the table in its own statement, without the transaction that refreshServerList wraps
     * around its delete.
     */
    public void deleteAllServerList() {
        sqLiteDatabase = this.getWritableDatabase();
        
        StringBuilder execSQLString = new StringBuilder();
        execSQLString.append("DELETE FROM ").append(TB_NAME_SERVER_LIST).append(";");
        
        sqLiteDatabase.execSQL(execSQLString.toString());
    }
}
