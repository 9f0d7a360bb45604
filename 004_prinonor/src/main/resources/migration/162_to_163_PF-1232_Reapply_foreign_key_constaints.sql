-- The activity items of an account go with the account: the foreign keys of ActivityItem on
-- Account are made again with ON DELETE CASCADE (under the names that the schema export gives
-- them). Read by DatabaseMigrator after initial.sql on a new database.
ALTER TABLE ActivityItem DROP CONSTRAINT IF EXISTS FK6ADC16E2CA9788EC;
ALTER TABLE ActivityItem DROP CONSTRAINT IF EXISTS FK6ADC16E21D4233D6;
ALTER TABLE ActivityItem ADD CONSTRAINT FK6ADC16E2CA9788EC FOREIGN KEY (initiator_oid) REFERENCES Account (oid) ON DELETE CASCADE;
ALTER TABLE ActivityItem ADD CONSTRAINT FK6ADC16E21D4233D6 FOREIGN KEY (recipient_oid) REFERENCES Account (oid) ON DELETE CASCADE;
