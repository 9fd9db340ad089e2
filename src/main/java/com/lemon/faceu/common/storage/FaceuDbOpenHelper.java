/*
 * Opens and versions a per-user SQLite database named db_faceu at schema version 17, kept in a
 * databases folder under the directory FileUtil.getUserDir returns for the given faceuId. The
 * platform SQLiteOpenHelper drives the two callbacks below: onCreate builds every table with its
 * full current column set when the file is new, and onUpgrade walks an older file forward through
 * ordered version steps. Because a fresh file never sees the upgrade steps and an old file never
 * sees onCreate, any column added in one needs a matching statement in the other. Each statement
 * runs through NBSSQLiteInstrumentation.execSQL when db is non-null, with a plain execSQL branch
 * beside it.
 */
package com.lemon.faceu.common.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.io.File;

/**
 * The class adds no fields of its own. Its only state is the version and name handed to the
 * platform helper and the wrapped context it opens the file through.
 */
@NBSInstrumented
public class FaceuDbOpenHelper extends SQLiteOpenHelper {

    /**
     * Builds a helper for one user's database. The file is not opened here but on the first
     * getReadableDatabase or getWritableDatabase call, which then runs onCreate or onUpgrade as
     * needed.
     */
    public FaceuDbOpenHelper(Context context, String faceuId) {
        // The context reaches the platform helper wrapped in DatabaseDirContext together with the
        // folder from getDatabaseDir. null keeps the default cursor factory. 17 is the schema
        // version: a file stored at a lower version triggers onUpgrade with that lower number as
        // oldVersion.
        super(new DatabaseDirContext(context, getDatabaseDir(context, faceuId)), "db_faceu", null, 17);
    }

    /**
     * Joins the user directory and the word databases with the platform separator; on Android a
     * user directory ending in u1 gives a path ending in u1/databases. It must stay static, since
     * Java allows only static calls inside the constructor's super arguments.
     */
    public static String getDatabaseDir(Context context, String faceuId) {
        return FileUtil.getUserDir(context, faceuId) + File.separator + "databases";
    }

    /**
     * Runs only when the file has no stored version yet, inside the platform helper's transaction,
     * after which the version is recorded as 17 and onUpgrade is skipped for this file. So every
     * CREATE here must already hold all the columns the upgrade steps add with ALTER.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.e("FaceuDbOpenHelper", "onCreate");

        // db is declared as SQLiteDatabase, so this instanceof test holds for any non-null db and
        // the statement goes through the instrumentation helper. Every later pair of branches
        // repeats the same choice with an identical statement in both arms, so an edit must change
        // both strings.
        if (db instanceof SQLiteDatabase) {
            // uid is the primary key, so a second row with the same uid conflicts with the first
            // rather than being stored beside it.
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists applyFriend ( uid text PRIMARY KEY,dtime integer,msgtype integer,srctype integer,nickname text,accept_type integer,message text,read integer,faceuid text,province text,city text,figureurl text)");
        } else {
            db.execSQL("CREATE TABLE if not exists applyFriend ( uid text PRIMARY KEY,dtime integer,msgtype integer,srctype integer,nickname text,accept_type integer,message text,read integer,faceuid text,province text,city text,figureurl text)");
        }
        if (db instanceof SQLiteDatabase) {
            // chatversion and bestfriend are the columns the upgrade steps below 14 and 16 add to
            // older files. contactsId is a plain integer, so uniqueness rests on uid alone.
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists contacts (contactsId integer, uid text PRIMARY KEY, faceId text, nickname text, remarkname text, avatarUrl text, sex integer, level integer, regionCountry text, regionProvince text, regionCity text, sign text, sendscore integer, recvscore integer, chatversion integer, bestfriend text)");
        } else {
            db.execSQL("CREATE TABLE if not exists contacts (contactsId integer, uid text PRIMARY KEY, faceId text, nickname text, remarkname text, avatarUrl text, sex integer, level integer, regionCountry text, regionProvince text, regionCity text, sign text, sendscore integer, recvscore integer, chatversion integer, bestfriend text)");
        }
        if (db instanceof SQLiteDatabase) {
            // imgId is an integer primary key, which in SQLite aliases the rowid, so an insert
            // leaving it null gets the next rowid. fileUrl and originalPath match the steps below
            // 14 and 16.
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists img_msginfo ( imgId integer PRIMARY KEY, imageUrl text, imagePath text, fileUrl text, cipherStr text, originalPath text)");
        } else {
            db.execSQL("CREATE TABLE if not exists img_msginfo ( imgId integer PRIMARY KEY, imageUrl text, imagePath text, fileUrl text, cipherStr text, originalPath text)");
        }
        if (db instanceof SQLiteDatabase) {
            // msgLocalId aliases the rowid. statusTime, content, savestate, keepshow and isdelete
            // are the columns older files gain in the steps below 3, 8 and 9.
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists message ( msgLocalId integer PRIMARY KEY, msgSrvId integer, talkerId text, msgType integer, createTime integer, status integer, isSend integer, startReadTime integer, burnTime integer, extInfoId integer, screenShot integer,anotherSrvId integer,statusTime integer,content text, savestate integer,keepshow integer,isdelete integer)");
        } else {
            db.execSQL("CREATE TABLE if not exists message ( msgLocalId integer PRIMARY KEY, msgSrvId integer, talkerId text, msgType integer, createTime integer, status integer, isSend integer, startReadTime integer, burnTime integer, extInfoId integer, screenShot integer,anotherSrvId integer,statusTime integer,content text, savestate integer,keepshow integer,isdelete integer)");
        }
        if (db instanceof SQLiteDatabase) {
            // One row per talkerId. Older files get the three unread counters through the steps
            // below 8 and 14.
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists session ( talkerId text PRIMARY KEY, sessionType integer, curMsgLocalId integer, orderTime integer, msgCreateTime integer, unreadNormalMsg integer, unreadVoipMsg integer, unreadBurnMsg integer)");
        } else {
            db.execSQL("CREATE TABLE if not exists session ( talkerId text PRIMARY KEY, sessionType integer, curMsgLocalId integer, orderTime integer, msgCreateTime integer, unreadNormalMsg integer, unreadVoipMsg integer, unreadBurnMsg integer)");
        }
        if (db instanceof SQLiteDatabase) {
            // Keyed by an integer, so each key holds a single text value, and writing an existing
            // key conflicts with its row.
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists userconfig ( key integer PRIMARY KEY, value text)");
        } else {
            db.execSQL("CREATE TABLE if not exists userconfig ( key integer PRIMARY KEY, value text)");
        }
        if (db instanceof SQLiteDatabase) {
            // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after the row
            // with the highest id is deleted.
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists failed_scene ( failed_id integer PRIMARY KEY AUTOINCREMENT, failed_type integer, failed_data blob, failed_trycnt integer, failed_status integer)");
        } else {
            db.execSQL("CREATE TABLE if not exists failed_scene ( failed_id integer PRIMARY KEY AUTOINCREMENT, failed_type integer, failed_data blob, failed_trycnt integer, failed_status integer)");
        }
        if (db instanceof SQLiteDatabase) {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists mass (massid text PRIMARY KEY, massname text)");
        } else {
            db.execSQL("CREATE TABLE if not exists mass (massid text PRIMARY KEY, massname text)");
        }
        if (db instanceof SQLiteDatabase) {
            // No primary key or unique constraint, so the same massid and talkerid pair can be
            // stored more than once.
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists masstalkers (massid text, talkerid text)");
        } else {
            db.execSQL("CREATE TABLE if not exists masstalkers (massid text, talkerid text)");
        }
        if (db instanceof SQLiteDatabase) {
            // The id is generated. uid and phone carry no uniqueness, so repeated entries for one
            // uid are all kept.
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists friendreg (id integer PRIMARY KEY AUTOINCREMENT, dtime integer,uid text,phone text,nickname text,faceid text)");
        } else {
            db.execSQL("CREATE TABLE if not exists friendreg (id integer PRIMARY KEY AUTOINCREMENT, dtime integer,uid text,phone text,nickname text,faceid text)");
        }
        if (db instanceof SQLiteDatabase) {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists minorityext (id integer PRIMARY KEY AUTOINCREMENT, type integer,data blob)");
        } else {
            db.execSQL("CREATE TABLE if not exists minorityext (id integer PRIMARY KEY AUTOINCREMENT, type integer,data blob)");
        }
        if (db instanceof SQLiteDatabase) {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists emoji (id integer PRIMARY KEY,name text,shorturl text,thumburl text)");
        } else {
            db.execSQL("CREATE TABLE if not exists emoji (id integer PRIMARY KEY,name text,shorturl text,thumburl text)");
        }
        if (db instanceof SQLiteDatabase) {
            // The four trailing columns, compressPath through audioPath, are the ones older files
            // gain in the steps below 10, 11 and 14.
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists video_msginfo (videoId integer PRIMARY KEY,videoPath text,videoLength integer,videoUrl text,videoKey text,tokenSalt text,videoUploaded integer,coverPath text,coverUrl text,filterId text,systime text,compressPath text,coverFileUrl text,videoFileUrl text,audioPath text)");
        } else {
            db.execSQL("CREATE TABLE if not exists video_msginfo (videoId integer PRIMARY KEY,videoPath text,videoLength integer,videoUrl text,videoKey text,tokenSalt text,videoUploaded integer,coverPath text,coverUrl text,filterId text,systime text,compressPath text,coverFileUrl text,videoFileUrl text,audioPath text)");
        }
        if (db instanceof SQLiteDatabase) {
            // id is the key, and story_id is a separate column with no uniqueness of its own.
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists tb_stories (id integer PRIMARY KEY,story_id integer,send_uid text,burn_time integer,status integer,video_url text,cover_url text,thumb_url text,thumb_end_url text)");
        } else {
            db.execSQL("CREATE TABLE if not exists tb_stories (id integer PRIMARY KEY,story_id integer,send_uid text,burn_time integer,status integer,video_url text,cover_url text,thumb_url text,thumb_end_url text)");
        }
        if (db instanceof SQLiteDatabase) {
            // version and extra_data are the two columns the step below 15 adds to a table first
            // created with only voip_msg_id, group_id and room_id.
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists voip_msg (voip_msg_id integer PRIMARY KEY,group_id text,version integer,extra_data text,room_id text)");
        } else {
            db.execSQL("CREATE TABLE if not exists voip_msg (voip_msg_id integer PRIMARY KEY,group_id text,version integer,extra_data text,room_id text)");
        }
        if (db instanceof SQLiteDatabase) {
            // The statement is split across concatenated literals. The commas and spaces at the
            // end of each piece keep the joined SQL valid, so edits must preserve them, and the
            // same text appears in the else branch and the step below 13.
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists advertisements (id integer PRIMARY KEY AUTOINCREMENT, " +
                    "name text KEY,url text,show_count integer,start_time integer,end_time integer,duration integer,width integer, height integer, " +
                    "play text,skip text,callback_url text)");
        } else {
            db.execSQL("CREATE TABLE if not exists advertisements (id integer PRIMARY KEY AUTOINCREMENT, " +
                    "name text KEY,url text,show_count integer,start_time integer,end_time integer,duration integer,width integer, height integer, " +
                    "play text,skip text,callback_url text)");
        }


    }

    /**
     * Called by the platform helper when the stored version is below 17, inside a transaction. A
     * statement that throws rolls back every step and leaves the old version stored, so the next
     * open retries the whole upgrade. Each block tests only oldVersion, never newVersion, so every
     * step above the stored version runs once in ascending order. For example, oldVersion 12 runs
     * the blocks below 13, 14, 15 and 16 and skips the final callback_url block.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.i("FaceuDbOpenHelper", "onUpgrade, oldversion:%d, newVersion:%d", oldVersion, newVersion);
        // Separate ifs, not else-ifs, let one call apply several steps: a file at version 1 runs
        // every block from here down except the last.
        if (oldVersion < 2) {
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists failed_scene ( failed_id integer PRIMARY KEY AUTOINCREMENT, failed_type integer, failed_data blob, failed_trycnt integer, failed_status integer)");
            } else {
                db.execSQL("CREATE TABLE if not exists failed_scene ( failed_id integer PRIMARY KEY AUTOINCREMENT, failed_type integer, failed_data blob, failed_trycnt integer, failed_status integer)");
            }
        }
        // ALTER TABLE ADD fails when the column already exists. So this step must stay limited to
        // files older than version 3, and files built by onCreate, which already have statusTime,
        // never reach it.
        if (oldVersion < 3) {
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "alter table message add statusTime integer");
            } else {
                db.execSQL("alter table message add statusTime integer");
            }
        }
        // Both mass tables arrive in the same step, so a file at version 3 gains them together.
        if (oldVersion < 4) {
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists mass (massid text PRIMARY KEY, massname text)");
            } else {
                db.execSQL("CREATE TABLE if not exists mass (massid text PRIMARY KEY, massname text)");
            }
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists masstalkers (massid text, talkerid text)");
            } else {
                db.execSQL("CREATE TABLE if not exists masstalkers (massid text, talkerid text)");
            }
        }
        // IF NOT EXISTS makes the create steps harmless when the table is already there, unlike
        // the ALTER steps, which depend on exact version guards.
        if (oldVersion < 5) {
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists friendreg (id integer PRIMARY KEY AUTOINCREMENT, dtime integer,uid text,phone text,nickname text,faceid text)");
            }else {
                db.execSQL("CREATE TABLE if not exists friendreg (id integer PRIMARY KEY AUTOINCREMENT, dtime integer,uid text,phone text,nickname text,faceid text)");
            }
        }

        if (oldVersion < 6) {
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists minorityext (id integer PRIMARY KEY AUTOINCREMENT, type integer,data blob)");
            }else {
                db.execSQL("CREATE TABLE if not exists minorityext (id integer PRIMARY KEY AUTOINCREMENT, type integer,data blob)");
            }
        }
        if (oldVersion < 7) {
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists emoji (id integer PRIMARY KEY,name text,shorturl text,thumburl text)");
            }else {
                db.execSQL("CREATE TABLE if not exists emoji (id integer PRIMARY KEY,name text,shorturl text,thumburl text)");
            }
        }
        // Five columns across message and session arrive in one step, so a file at version 7 gains
        // all of them at once. Their order among themselves does not matter because each statement
        // names its own table.
        if (oldVersion < 8) {
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE message ADD COLUMN content text");
            }else {
                db.execSQL("ALTER TABLE message ADD COLUMN content text");
            }
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE message ADD COLUMN savestate interger");
            }else {
                db.execSQL("ALTER TABLE message ADD COLUMN savestate interger");
            }
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE session ADD COLUMN unreadNormalMsg integer");
            }else {
                db.execSQL("ALTER TABLE session ADD COLUMN unreadNormalMsg integer");
            }
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE session ADD COLUMN unreadBurnMsg integer");
            }else {
                db.execSQL("ALTER TABLE session ADD COLUMN unreadBurnMsg integer");
            }

            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE message ADD COLUMN keepshow integer");
            }else {
                db.execSQL("ALTER TABLE message ADD COLUMN keepshow integer");
            }
        }
        if (oldVersion < 9) {
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE message ADD COLUMN isdelete integer");
            }else {
                db.execSQL("ALTER TABLE message ADD COLUMN isdelete integer");
            }
            // The table is created with the eleven columns it had at this step. compressPath,
            // audioPath, videoFileUrl and coverFileUrl come from the later blocks below 10, 11 and
            // 14, which a file at version 8 also runs in the same call.
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists video_msginfo (videoId integer PRIMARY KEY,videoPath text,videoLength integer,videoUrl text,videoKey text,tokenSalt text,videoUploaded integer,coverPath text,coverUrl text,filterId text,systime text)");
            } else {
                db.execSQL("CREATE TABLE if not exists video_msginfo (videoId integer PRIMARY KEY,videoPath text,videoLength integer,videoUrl text,videoKey text,tokenSalt text,videoUploaded integer,coverPath text,coverUrl text,filterId text,systime text)");
            }
        }
        // This must stay after the block below 9, because a file at version 8 has no video_msginfo
        // until that block creates it, and the ALTER would fail on a missing table.
        if (oldVersion < 10) {
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE video_msginfo ADD COLUMN compressPath integer");
            }else {
                db.execSQL("ALTER TABLE video_msginfo ADD COLUMN compressPath integer");
            }
        }
        // This also depends on the table existing, so it has to follow the creation step above.
        if(oldVersion<11){
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE video_msginfo ADD COLUMN audioPath text");
            }else {
                db.execSQL("ALTER TABLE video_msginfo ADD COLUMN audioPath text");
            }
        }
        if (oldVersion < 12) {
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists tb_stories (id integer PRIMARY KEY,story_id integer,send_uid text,burn_time integer,status integer,video_url text,cover_url text,thumb_url text,thumb_end_url text)");
            } else {
                db.execSQL("CREATE TABLE if not exists tb_stories (id integer PRIMARY KEY,story_id integer,send_uid text,burn_time integer,status integer,video_url text,cover_url text,thumb_url text,thumb_end_url text)");
            }
        }
        if (oldVersion < 13) {
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists advertisements (id integer PRIMARY KEY AUTOINCREMENT, " +
                        "name text KEY,url text,show_count integer,start_time integer,end_time integer,duration integer,width integer, height integer, " +
                        "play text,skip text,callback_url text)");
            } else {
                db.execSQL("CREATE TABLE if not exists advertisements (id integer PRIMARY KEY AUTOINCREMENT, " +
                        "name text KEY,url text,show_count integer,start_time integer,end_time integer,duration integer,width integer, height integer, " +
                        "play text,skip text,callback_url text)");
            }
        }
        if (oldVersion < 14) {
            if (db instanceof SQLiteDatabase) {
                // voip_msg is created with three columns here and widened by the next block, so a
                // file at version 13 ends with the same five columns as onCreate.
                NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists voip_msg (voip_msg_id integer PRIMARY KEY,group_id text,room_id text)");
            } else {
                db.execSQL("CREATE TABLE if not exists voip_msg (voip_msg_id integer PRIMARY KEY,group_id text,room_id text)");
            }
            // Each of these four ALTERs targets a table that already exists in any file below
            // version 14, so only the column is new.
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE contacts ADD COLUMN chatversion integer");
            } else {
                db.execSQL("ALTER TABLE contacts ADD COLUMN chatversion integer");
            }
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE img_msginfo ADD COLUMN fileUrl text");
            } else {
                db.execSQL("ALTER TABLE img_msginfo ADD COLUMN fileUrl text");
            }
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE video_msginfo ADD COLUMN videoFileUrl text");
            } else {
                db.execSQL("ALTER TABLE video_msginfo ADD COLUMN videoFileUrl text");
            }
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE video_msginfo ADD COLUMN coverFileUrl text");
            } else {
                db.execSQL("ALTER TABLE video_msginfo ADD COLUMN coverFileUrl text");
            }
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE session ADD COLUMN unreadVoipMsg integer");
            } else {
                db.execSQL("ALTER TABLE session ADD COLUMN unreadVoipMsg integer");
            }
        }
        // For a file at version 14, this is the only place voip_msg gains version and extra_data,
        // because the table already existed and the create above was skipped.
        if (oldVersion < 15) {
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE voip_msg ADD COLUMN version integer");
            } else {
                db.execSQL("ALTER TABLE voip_msg ADD COLUMN version integer");
            }
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE voip_msg ADD COLUMN extra_data text");
            } else {
                db.execSQL("ALTER TABLE voip_msg ADD COLUMN extra_data text");
            }
        }
        // These two columns bring img_msginfo and contacts up to the column sets onCreate builds.
        if (oldVersion < 16) {
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE img_msginfo ADD COLUMN originalPath text");
            } else {
                db.execSQL("ALTER TABLE img_msginfo ADD COLUMN originalPath text");
            }
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE contacts ADD COLUMN bestfriend text");
            } else {
                db.execSQL("ALTER TABLE contacts ADD COLUMN bestfriend text");
            }
        }
        // a table created by the step for versions below 13 already has callback_url
        if (oldVersion >= 13 && oldVersion < 17) {
            // Worked case: oldVersion 15 skips every block above except the one below 16, then
            // adds callback_url here. oldVersion 16 runs only this block.
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "ALTER TABLE advertisements ADD COLUMN callback_url text");
            } else {
                db.execSQL("ALTER TABLE advertisements ADD COLUMN callback_url text");
            }
        }
    }
}
