-- The emoji, emoticons and stamps that ship with the app (images in assets/emoji and assets/stamp).
-- Tables as the ORM makes them from the entity classes; dates in milliseconds.
CREATE TABLE IF NOT EXISTS "EmojiEntity" (Id INTEGER PRIMARY KEY AUTOINCREMENT, "path" TEXT, "save_type" TEXT,
    "picture" TEXT, "text" TEXT, "created_at" INTEGER, "updated_at" INTEGER);
CREATE TABLE IF NOT EXISTS "EmoticonEntity" (Id INTEGER PRIMARY KEY AUTOINCREMENT, "text" TEXT, "updated_at" INTEGER);
CREATE TABLE IF NOT EXISTS "StampGroupEntity" (Id INTEGER PRIMARY KEY AUTOINCREMENT, "stamp_group_id" TEXT, "path" TEXT,
    "picture_key" TEXT, "icon_path" TEXT, "icon_picture_key" TEXT, "save_type" TEXT, "created_at" INTEGER,
    "updated_at" INTEGER);
CREATE TABLE IF NOT EXISTS "StampEntity" (Id INTEGER PRIMARY KEY AUTOINCREMENT, "path" TEXT, "picture_key" TEXT,
    "stamp_group_id" TEXT);
-- The picker lists emoji, emoticons and stamp groups last row first.
INSERT INTO "EmojiEntity" ("path", "save_type", "picture", "text", "created_at", "updated_at") VALUES
    ('star', 'assert', 'star', '[star]', 1433084400000, 1433084400000),
    ('heart', 'assert', 'heart', '[heart]', 1433084400000, 1433084400000),
    ('smile', 'assert', 'smile', '[smile]', 1433084400000, 1433084400000);
INSERT INTO "EmoticonEntity" ("text", "updated_at") VALUES
    ('m(_ _)m', 1433084400000), ('(T_T)', 1433084400000), ('(^_^)', 1433084400000);
INSERT INTO "StampGroupEntity" ("stamp_group_id", "path", "picture_key", "icon_path", "icon_picture_key", "save_type",
    "created_at", "updated_at") VALUES ('1', '1', '1', '1', '1', 'assert', 1433084400000, 1433084400000);
INSERT INTO "StampEntity" ("path", "picture_key", "stamp_group_id") VALUES ('1_1', '1_1', '1'), ('1_2', '1_2', '1');
