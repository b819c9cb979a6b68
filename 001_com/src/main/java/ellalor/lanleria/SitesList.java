/*
 * Holds parsed catalog data as parallel string lists, one per field, which MyXMLHandler fills
 * while parsing. Each item adds one entry to prevId, URL, imgId, downloadStatus, title and isFree,
 * so index i of those lists describes the same item. The parentTitle and item lists grow on their
 * own element events, so their indexes need not line up with the others.
 */
package ellalor.lanleria;

import java.util.ArrayList;

    public class SitesList {
        private ArrayList<String> parentTitle;
        private ArrayList<String> item;
        private ArrayList<String> prevId;
        private ArrayList<String> URL;
        private ArrayList<String> imgId;
        private ArrayList<String> downloadStatus;
        private ArrayList<String> title;
        private ArrayList<String> isFree;

        {
            // The instance initializer runs for every new SitesList, so no list field is ever
            // null.
            parentTitle = new ArrayList<String>();
            item = new ArrayList<String>();
            prevId = new ArrayList<String>();
            URL = new ArrayList<String>();
            imgId = new ArrayList<String>();
            downloadStatus = new ArrayList<String>();
            title = new ArrayList<String>();
            isFree = new ArrayList<String>();
        }

        /**
         * Empties every list in place; it has no failure path and always returns true.
         */
        public boolean clear(){
            parentTitle.clear();
            item.clear();
            prevId.clear();
            URL.clear();
            imgId.clear();
            downloadStatus.clear();
            title.clear();
            isFree.clear();

            return true;
        }

        /**
         * Getters return the live lists, so changes made by a caller show up in this object.
         */
        public ArrayList<String> getParentTitle() {
            return parentTitle;
        }

        /**
         * Setters append rather than replace, so calling one twice records two entries.
         */
        public void setParentTitle(String parentTitle) {
            this.parentTitle.add(parentTitle);
        }

        public ArrayList<String> getItem() {
            return item;
        }

        public void setItem(String item) {
            this.item.add(item);
        }

        public ArrayList<String> getPrevId() {
            return prevId;
        }

        public void setPrevId(String prevId) {
            this.prevId.add(prevId);
        }

        public ArrayList<String> getIsFree() {
            return isFree;
        }

        public void setIsFree(String isFree) {
            this.isFree.add(isFree);
        }

        public ArrayList<String> getURL() {
            return URL;
        }

        public void setURL(String URL) {
            this.URL.add(URL);
        }

        public ArrayList<String> getImgId() {
            return imgId;
        }

        public void setImgId(String imgId) {
            this.imgId.add(imgId);
        }

        public ArrayList<String> getDownloadStatus() {
            return downloadStatus;
        }

        public void setDownloadStatus(String downloadStatus) {
            this.downloadStatus.add(downloadStatus);
        }

        public ArrayList<String> getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title.add(title);
        }
    }
